package com.dortano.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs cloud requests: the signed text is the request's values joined in order, and the signature
 * is its HMAC-SHA256 under the secret key, in lower-case hex.
 */
public class SignatureUtils {

	/**
	 * A string of length random digits; the timestamp adds to the random seed.
	 */
	public static String randomNumber(long timestamp, int length) {
		SecureRandom random = new SecureRandom();
		random.setSeed(timestamp);
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	public static String buildSignature(String... values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			sb.append(v);
		}
		return sb.toString();
	}

	public static String signWithKey(String secretKey, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return ByteUtils.toHexString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))).toLowerCase();
	}
}
