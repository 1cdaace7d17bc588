/*
 * Checked exception the crypto helpers throw for key loading, encryption input and decryption
 * failures, with optional message and cause.
 */
package in.verse.ipayy.crypto;

public class CryptoException extends Exception {

	private static final long serialVersionUID = 1811349758230050980L;

	public CryptoException() {
		super();
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
