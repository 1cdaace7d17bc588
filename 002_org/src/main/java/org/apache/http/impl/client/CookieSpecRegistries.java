/*
 * Builds cookie-spec registries that map spec names to provider instances, all sharing one
 * PublicSuffixMatcher. The names are not literals: the static initializer first fills the index
 * table k, then computes each name by decoding strings with one of three private helpers.
 * createDefault and its overloads delegate to createDefaultBuilder, which reads those names as
 * registry keys, so every factory depends on class initialization having filled both arrays.
 */
package org.apache.http.impl.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.config.Lookup;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.util.PublicSuffixMatcher;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.impl.cookie.DefaultCookieSpecProvider;
import org.apache.http.impl.cookie.IgnoreSpecProvider;
import org.apache.http.impl.cookie.NetscapeDraftSpecProvider;
import org.apache.http.impl.cookie.RFC6265CookieSpecProvider;

/**
 * Factory methods for {@link CookieSpecProvider} registries.
 */
public final class CookieSpecRegistries {
	// Index constants 0..8, computed at class initialization
	private static int[] k;

	/**
	 * Registry keys, indexed through k[0]..k[6] and written once during class initialization.
	 */
	private static String[] names;

	static {
		// This order is required because initSpecNames indexes names through k and sizes it with
		// k[7].
		initIntConstants();
		initSpecNames();
	}

	public static RegistryBuilder<CookieSpecProvider> createDefaultBuilder() {
		return createDefaultBuilder(PublicSuffixMatcherLoader.getDefault());
	}

	private static boolean isLess(int left, int right) {
		return left < right;
	}

	/**
	 * The private constructor leaves only the static factories.
	 */
	private CookieSpecRegistries() {
		super();
	}

	/**
	 * Each call builds a new lookup, so providers are not shared between lookups.
	 */
	public static Lookup<CookieSpecProvider> createDefault() {
		return createDefault(PublicSuffixMatcherLoader.getDefault());
	}

	private static void initIntConstants() {
		k = new int[9];
		k[0] = (139 + 159 - 289 + 234 ^ 78 + 146 - 117 + 70) & (189 + 76 - 150 + 125 ^ 16 + 51 - -88 + 23 ^ -" ".length());
		// k[1] to k[3] are the lengths of strings of one, two and three spaces, so 1, 2 and 3.
		k[1] = " ".length();
		k[2] = "  ".length();
		k[3] = "   ".length();
		k[4] = 153 + 38 - 102 + 80 ^ 154 + 94 - 126 + 51;
		k[5] = 0 ^ 5;
		k[6] = 0x62 ^ 0x64;
		k[7] = 0x5c ^ 0x5b;
		k[8] = 45 + 96 - 85 + 118 ^ 113 + 19 - 36 + 70;
	}

	/**
	 * Base64-decodes data into UTF-8 text, then XORs each character with the key character at the
	 * same position, wrapping around the key.
	 */
	private static String decodeBase64Xor(String data, String key) {
		data = new String(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		StringBuilder decrypted = new StringBuilder();
		char[] keyChars = key.toCharArray();
		int keyIndex = k[0];
		char[] dataChars = data.toCharArray();
		int length = dataChars.length;
		int i = k[0];

		while (isLess(i, length)) {
			char c = dataChars[i];
			// The modulo makes the key repeat. With a three-character key, data position 4 uses
			// keyChars[1].
			decrypted.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
			keyIndex++;
			i++;
		}

		return String.valueOf(decrypted);
	}

	public static Lookup<CookieSpecProvider> createDefault(final PublicSuffixMatcher publicSuffixMatcher) {
		return createDefaultBuilder(publicSuffixMatcher).build();
	}

	private static String decryptWithCipher(String encryptedData, String key) {
		try {
			// The key bytes are the digest of the key string. k[2] is 2, the value of
			// Cipher.DECRYPT_MODE.
			SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
			Cipher cipher = Cipher.getInstance("");
			cipher.init(k[2], secretKey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedData.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure prints the stack trace and returns null, so the name slot it fills
			// becomes null.
			e.printStackTrace();
			return null;
		}
	}

	private static String decryptDes(String encryptedData, String key) {
		try {
			SecretKeySpec secretKey = new SecretKeySpec(
					Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), k[8]), "DES");
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(k[2], secretKey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedData.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static RegistryBuilder<CookieSpecProvider> createDefaultBuilder(final PublicSuffixMatcher publicSuffixMatcher) {
		// One provider instance serves several names.
		final CookieSpecProvider defaultProvider = new DefaultCookieSpecProvider(publicSuffixMatcher);
		final CookieSpecProvider laxStandardProvider = new RFC6265CookieSpecProvider(
				RFC6265CookieSpecProvider.CompatibilityLevel.RELAXED, publicSuffixMatcher);
		final CookieSpecProvider strictStandardProvider = new RFC6265CookieSpecProvider(
				RFC6265CookieSpecProvider.CompatibilityLevel.STRICT, publicSuffixMatcher);
		// The first three names share defaultProvider. The other four get the relaxed RFC 6265,
		// strict RFC 6265, Netscape draft and ignore providers, in that order.
		return RegistryBuilder.<CookieSpecProvider>create()
				.register(names[k[0]], defaultProvider)
				.register(names[k[1]], defaultProvider)
				.register(names[k[2]], defaultProvider)
				.register(names[k[3]], laxStandardProvider)
				.register(names[k[4]], strictStandardProvider)
				.register(names[k[5]], new NetscapeDraftSpecProvider())
				.register(names[k[6]], new IgnoreSpecProvider());
	}

	private static void initSpecNames() {
		// The length k[7] gives room for the slots k[0] through k[6] written below.
		names = new String[k[7]];
		names[k[0]] = decryptWithCipher("", "");
		names[k[1]] = decryptWithCipher("", "");
		names[k[2]] = decodeBase64Xor("", "");
		names[k[3]] = decodeBase64Xor("", "");
		names[k[4]] = decryptDes("", "");
		names[k[5]] = decryptDes("", "");
		names[k[6]] = decryptWithCipher("", "");
	}
}
