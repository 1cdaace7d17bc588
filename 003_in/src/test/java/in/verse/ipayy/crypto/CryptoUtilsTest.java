/*
 * Checks CryptoUtils against LocalPaymentServer, which holds the private key matching the one
 * CryptoUtils encrypts with. A request must come out readable with that key, and an answer made
 * with it must decrypt to the parameter map. Bad input must raise CryptoException with a fixed
 * message.
 */
package in.verse.ipayy.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CryptoUtilsTest {

	/**
	 * Once URL-encoded and joined with the other parameters, this name pushes the request text
	 * past 116 characters, so it spans more than one block.
	 */
	private static final String LONG_NAME = "Gold coins & gems / level pack for the winter season, with 500 extra lives and a bonus world (limited edition) #1";

	@Test
	public void requestIsSplitEncryptedAndReadByKeyHolder() throws Exception {
		Map<String, String> request = new HashMap<String, String>();
		request.put(CryptoUtils.APPLICATION_KEY_PARAM, "app1");
		request.put(CryptoUtils.ITEM_NAME_PARAM, LONG_NAME);
		request.put(CryptoUtils.ITEM_PRICE_PARAM, "##");
		request.put(CryptoUtils.REDIRECT_URL_PARAM, null);

		String encrypted = CryptoUtils.getEncryptedString(request);
		String plain = new LocalPaymentServer().read(encrypted);

		assertTrue(plain.length() > 116);
		// Each piece of up to 116 characters becomes a 128-byte block; a 200-character text needs
		// (200 + 115) / 116 = 2 blocks, that is 256 bytes.
		assertEquals((plain.length() + 115) / 116 * 128, Base64.getDecoder().decode(encrypted).length);
		Map<String, String> read = new HashMap<String, String>();
		for (String pair : plain.split("&")) {
			// Limit 2 keeps any '=' inside a value as part of that value.
			String[] kv = pair.split("=", 2);
			read.put(kv[0], kv[1]);
		}
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("a", "app1");
		expected.put("in", URLEncoder.encode(LONG_NAME, "UTF-8"));
		// The test expects "##" to be sent as "###" and the null redirect URL as "#".
		expected.put("ip", "###");
		expected.put("ru", "#");
		assertEquals(expected, read);
	}

	@Test
	public void answerOfKeyHolderIsDecryptedToMap() throws Exception {
		// "%23" and "%23%23%23" are the URL-encoded forms of "#" and "###"; the test expects them
		// read back as null and "##".
		String answer = new LocalPaymentServer().answer("tx=T-1001&ru=%23&ip=%23%23%23&in="
				+ URLEncoder.encode(LONG_NAME, "UTF-8"));

		Map<String, String> parameters = CryptoUtils.getDecryptedString(answer);

		assertEquals(4, parameters.size());
		assertEquals("T-1001", parameters.get(CryptoUtils.TXN_ID_PARAM));
		assertTrue(parameters.containsKey(CryptoUtils.REDIRECT_URL_PARAM));
		assertNull(parameters.get(CryptoUtils.REDIRECT_URL_PARAM));
		assertEquals("##", parameters.get(CryptoUtils.ITEM_PRICE_PARAM));
		assertEquals(LONG_NAME, parameters.get(CryptoUtils.ITEM_NAME_PARAM));
	}

	@Test
	public void unknownKeysEmptyInputAndBrokenBlocksAreRefused() {
		Map<String, String> unknown = new HashMap<String, String>();
		unknown.put(CryptoUtils.APPLICATION_KEY_PARAM, "app1");
		unknown.put("password", "secret");
		assertRefused(() -> CryptoUtils.getEncryptedString(unknown), "The parameter password with value:secret is not allowed to be encrypted");
		assertRefused(() -> CryptoUtils.getEncryptedString(Collections.<String, String>emptyMap()), "No Parameters specified!");
		// A blank string counts as having no encrypted input.
		assertRefused(() -> CryptoUtils.getDecryptedString("  "), "Could not find encrypted String from request parameters!");
		// 100 decoded bytes are not a whole number of 128-byte blocks.
		assertRefused(() -> CryptoUtils.getDecryptedString(Base64.getEncoder().encodeToString(new byte[100])), "invalid encrypted string block size!");
	}

	@Test
	public void blockNotMadeWithTheKeyIsRefused() {
		try {
			// A block of the right size that was not made with the key fails to decrypt, and
			// CryptoException carries the GeneralSecurityException as its cause.
			CryptoUtils.getDecryptedString(Base64.getEncoder().encodeToString(new byte[128]));
			fail("expected CryptoException");
		} catch (CryptoException e) {
			assertTrue(e.getCause() instanceof GeneralSecurityException);
		}
	}

	/**
	 * Lets the lambdas throw the checked CryptoException, which a plain Supplier would not allow.
	 */
	private interface Call {
		Object run() throws CryptoException;
	}

	/**
	 * Passes only when the call throws CryptoException with exactly this message; returning
	 * normally fails the test.
	 */
	private static void assertRefused(Call call, String message) {
		try {
			call.run();
			fail("expected CryptoException: " + message);
		} catch (CryptoException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
