package in.verse.ipayy.crypto;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

// Stand-in for the payment service's side: holds the private key of the locally made ipayy_global_publicKey.
final class LocalPaymentServer {

	private final PrivateKey privateKey;

	LocalPaymentServer() throws Exception {
		try (InputStream is = LocalPaymentServer.class.getResourceAsStream("local_server_privateKey")) {
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(is.readAllBytes()));
		}
	}

	/** Reads a request made by CryptoUtils.getEncryptedString: each 128-byte block decrypted, joined. */
	String read(String encrypted) throws Exception {
		byte[] bytes = Base64.getDecoder().decode(encrypted);
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < bytes.length; i += 128) {
			text.append(new String(cipher.doFinal(bytes, i, 128), StandardCharsets.UTF_8));
		}
		return text.toString();
	}

	/** Makes an answer for CryptoUtils.getDecryptedString: 116-char pieces, each encrypted with the private key. */
	String answer(String parameters) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parameters.length(); i += 116) {
			String piece = parameters.substring(i, Math.min(parameters.length(), i + 116));
			out.write(cipher.doFinal(piece.getBytes(StandardCharsets.UTF_8)));
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
