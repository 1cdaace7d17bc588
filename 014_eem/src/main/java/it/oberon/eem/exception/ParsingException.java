package it.oberon.eem.exception;

/**
 * A portal response that does not have the expected structure.
 */
public class ParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParsingException(String message) {
		super(message);
	}
}
