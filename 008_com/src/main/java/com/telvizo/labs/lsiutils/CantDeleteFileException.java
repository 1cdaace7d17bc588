package com.telvizo.labs.lsiutils;

/**
 * An exception that occurs if we try to create/write to a file and can't
 * delete an old file of the same name.
 * 
 *
 */
public class CantDeleteFileException extends RuntimeException {


	private static final long serialVersionUID = 6573655690659992673L;

	/**
	 * Extends RuntimeException, so methods throwing it need not declare it.
	 */
	public CantDeleteFileException() {
	}

	public CantDeleteFileException(String s) {
		super(s);
		
	}


}
