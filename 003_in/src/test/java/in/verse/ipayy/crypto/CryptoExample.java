/*
 * Builds a request with a null redirect URL and encrypts it with CryptoUtils, then lets
 * LocalPaymentServer decrypt it with its private key. The server then encrypts an answer that
 * CryptoUtils turns back into a map.
 */
package in.verse.ipayy.crypto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Example host call: a payment request encrypted for the service, and the service's answer decrypted.
 */
public class CryptoExample {

	public static void main(String[] args) throws Exception {
		// LinkedHashMap keeps insertion order, so the printed map shows the entries as put.
		Map<String, String> request = new LinkedHashMap<String, String>();
		request.put(CryptoUtils.APPLICATION_KEY_PARAM, "app1");
		request.put(CryptoUtils.ITEM_NAME_PARAM, "Gold coins & gems");
		request.put(CryptoUtils.ITEM_PRICE_PARAM, "10.00");
		request.put(CryptoUtils.REDIRECT_URL_PARAM, null);
		String encrypted = CryptoUtils.getEncryptedString(request);
		System.out.println("request " + request + " encrypted: " + encrypted);

		LocalPaymentServer server = new LocalPaymentServer();
		System.out.println("service reads: " + server.read(encrypted));
		String answer = server.answer("tx=T-1001&r=tok42&ru=%23");
		System.out.println("service answer " + answer + " decrypted: " + CryptoUtils.getDecryptedString(answer));
	}
}
