package it.oberon.eem.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Transport form of the licence request and reply: URL-safe Base64 of the UTF-8 text, so the
 * request fits in the query. It holds no key: whether a licence is granted is the portal's answer.
 */
public final class LicenseCipher {

	public static String encrypt(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Throws IllegalArgumentException for a reply that is not in this form. */
	public static String decrypt(String text) {
		return new String(Base64.getUrlDecoder().decode(text.trim()), StandardCharsets.UTF_8);
	}
}
