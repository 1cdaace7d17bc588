/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package com.telvizo.labs.enviz.enrichment;

public class DataMismatchException extends RuntimeException {
	private static final long serialVersionUID = -5653339108395663501L;

	public DataMismatchException() {
		super();
	}

	public DataMismatchException(String message) {
		super(message);
	}
}
