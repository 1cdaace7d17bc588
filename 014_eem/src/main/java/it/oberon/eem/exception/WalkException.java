package it.oberon.eem.exception;

/**
 * An SNMP walk that could not be completed; the partial walk file is then removed.
 */
public class WalkException extends Exception {

	private static final long serialVersionUID = 1L;

	public WalkException(String message) {
		super(message);
	}
}
