package in.verse.ipayy.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.a.b.StreamUtils;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * 
 * Encryption and decryption of request parameters.
 * <p>
 * Encrypted Strings are decrypted to get a Decrypted Map of the form
 * key=value.
 * </p>
 * <p>
 * Only select parameters are allowed to built an encrypted string.
 * </p>
 * <p>
 * A valid list of parameters is as below.
 * <ol>
 * <li>{@link CryptoUtils#APPLICATION_KEY_PARAM}</li>
 * <li>{@link CryptoUtils#MERCHANT_KEY_PARAM}</li>
 * <li>{@link CryptoUtils#ENCRYPTED_STRING_PARAM}</li>
 * <li>{@link CryptoUtils#REQUEST_TOKEN_PARAM}</li>
 * <li>{@link CryptoUtils#PACKAGE_ID_PARAM}</li>
 * <li>{@link CryptoUtils#CALLBACK_FUNCTION_PARAM}</li>
 * <li>{@link CryptoUtils#CUSTOMER_TOKEN_ID_PARAM}</li>
 * <li>{@link CryptoUtils#TXN_ID_PARAM}</li>
 * <li>{@link CryptoUtils#COUNTRY_KEY_PARAM}</li>
 * <li>{@link CryptoUtils#ITEM_NAME_PARAM}</li>
 * <li>{@link CryptoUtils#ITEM_CODE_PARAM}</li>
 * <li>{@link CryptoUtils#ITEM_PRICE_PARAM}</li>
 * <li>{@link CryptoUtils#CURRENCY_PARAM}</li>
 * <li>{@link CryptoUtils#MSISDN_PARAM}</li>
 * <li>{@link CryptoUtils#OPERATOR_NAME_PARAM}</li>
 * <li>{@link CryptoUtils#RENEW_PARAM}</li>
 * <li>{@link CryptoUtils#REDIRECT_URL_PARAM}</li>
 * </ol>
 * <p/>
 * <p>
 * The parameter values are escaped to built the encrypted string. If the
 * <b>value</b> of any parameter is null, it is escaped as '#'.
 * </p>
 */
public class CryptoUtils {

	public static final String APPLICATION_KEY_PARAM = "a";

	public static final String ENCRYPTED_STRING_PARAM = "gh";

	public static final String MERCHANT_KEY_PARAM = "m";

	public static final String REQUEST_TOKEN_PARAM = "r";

	public static final String PACKAGE_ID_PARAM = "p";

	public static final String CALLBACK_FUNCTION_PARAM = "cf";

	public static final String CUSTOMER_TOKEN_ID_PARAM = "ti";

	public static final String COUNTRY_KEY_PARAM = "co";

	public static final String ITEM_NAME_PARAM = "in";

	public static final String ITEM_CODE_PARAM = "ic";

	public static final String ITEM_PRICE_PARAM = "ip";

	public static final String TXN_ID_PARAM = "tx";

	public static final String CURRENCY_PARAM = "c";

	public static final String MSISDN_PARAM = "mn";

	public static final String OPERATOR_NAME_PARAM = "op";

	public static final String RENEW_PARAM = "rw";

	public static final String REDIRECT_URL_PARAM = "ru";
	
	private static final String[] ALLOWED_KEYS = new String[] {
		APPLICATION_KEY_PARAM,
		ENCRYPTED_STRING_PARAM,
		MERCHANT_KEY_PARAM,
		REQUEST_TOKEN_PARAM,
		PACKAGE_ID_PARAM,
		CALLBACK_FUNCTION_PARAM,
		CUSTOMER_TOKEN_ID_PARAM,
		TXN_ID_PARAM,
		COUNTRY_KEY_PARAM,
		ITEM_NAME_PARAM,
		ITEM_CODE_PARAM,
		ITEM_PRICE_PARAM,
		CURRENCY_PARAM,
		MSISDN_PARAM,
		OPERATOR_NAME_PARAM,
		RENEW_PARAM,
		REDIRECT_URL_PARAM,
	};
	
	private static final int MAX_ENCRYPTION_LIMIT = 116;

	private static final int DECRYPTION_BLOCK_SIZE = 128;

	private static final int GLOBAL_KEY_SIZE = 1024;

	private static final String IPAYY_GLOBAL_PUBLIC_KEY_FILE = "ipayy_global_publicKey";

	private static Key globalPublicKey = null;

	private static final Logger logger = Logger.getLogger(CryptoUtils.class
			.getName());

	static {
		globalPublicKey = loadGlobalPublicKey();
	}

	private static final Pattern pattern = Pattern.compile("(^(#)+$)");

	/**
	 * Loads Global Public Key.
	 * 
	 * The key bytes are read from the key resource file.
	 */
	private static PublicKey loadGlobalPublicKey() {
		InputStream is = CryptoUtils.class
				.getResourceAsStream(IPAYY_GLOBAL_PUBLIC_KEY_FILE);
		byte[] bytes = new byte[GLOBAL_KEY_SIZE];
		PublicKey publicKey = null;
		try {
			StreamUtils.readFully(is, bytes);
			closeInputStream(is);
			publicKey = EncryptionUtils.getPublicKey(bytes);
		} catch (IOException e) {
			logger.log(Level.SEVERE,
					"Error while reading global key file. Error:"
							+ e.getMessage(), e);
			return null;
		} catch (CryptoException e) {
			logger.log(Level.SEVERE,
					"Error while reading global key file. Error:"
							+ e.getMessage(), e);
			return null;
		}
		return publicKey;
	}

	/**
	 * Closes the input stream, ignoring errors.
	 */
	private static void closeInputStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				logger.log(Level.FINEST,
						"Exception occurred while closing stream! Probably closed already!");
			}
		}
	}

	/**
	 * Returns Encrypted String Representation of Parameters Map.
	 * <p>
	 * This is done by first converting the parameters map to its equivalent
	 * String Representation. Any request parameter values are escaped before
	 * adding them to encrypted String.
	 * </p>
	 */
	public static String getEncryptedString(Map<String, String> parameters)
			throws CryptoException {
		if (globalPublicKey == null) {
			throw new CryptoException(
					"Unable to load Encryption Key! Please verify that the jar is not corrupted!");
		}
		return getEncryptedData(parameters);
	}

	/**
	 * Returns Decrypted Parameters Map from String Representation of Parameters
	 * Map
	 * 
	 * @throws CryptoException
	 */
	public static Map<String, String> getDecryptedString(String encryptedString)
			throws CryptoException {
		if (globalPublicKey == null) {
			throw new CryptoException(
					"Unable to load Encryption Key! Please verify that the jar is not corrupted!");
		}
		Map<String, String> parameters = new HashMap<String, String>();
		if (!isEmpty(encryptedString)) {
			String decryptedData = decryptEncryptedString(encryptedString);

			List<NameValuePair> values = URLEncodedUtils.parse(decryptedData,
					Charset.forName("UTF-8"));
			if ((values == null) || values.isEmpty()) {
				return parameters;
			}
			for (NameValuePair value : values) {
				String key = value.getName();
				String param = value.getValue();
				parameters.put(key, getOriginalValue(param));
			}
		} else {
			throw new CryptoException(
					"Could not find encrypted String from request parameters!");
		}
		return parameters;
	}

	/**
	 * Returns String representation of complete Parameter Map.
	 */
	private static String getUrlParameterString(Map<String, String> parameters) {
		StringBuilder parameterString = new StringBuilder();
		String ampersand = "&";
		String equals = "=";
		List<String> alist = new ArrayList<String>();
		if ((parameters == null) || (parameters.keySet() == null)
				|| (parameters.keySet().size() == 0)) {
			return "";
		}
		for (String key : parameters.keySet()) {
			String value = getEscapedValue(parameters.get(key));
			alist.add(key + equals + value);
		}
		if (!alist.isEmpty()) {
			parameterString.append(join(alist, ampersand));
		}
		return parameterString.toString();
	}

	/**
	 * Joins the elements of the collection, placing the separator between
	 * them. Null elements are skipped.
	 */
	private static String join(Collection<?> collection, String separator) {
		if (collection == null) {
			return null;
		}
		Iterator<?> iterator = collection.iterator();
		if (iterator == null) {
			return null;
		}
		if (!iterator.hasNext()) {
			return "";
		}
		Object first = iterator.next();
		if (!iterator.hasNext()) {
			return ObjectUtils.toString(first);
		}
		StrBuilder buffer = new StrBuilder(256);
		if (first != null) {
			buffer.append(first);
		}
		while (iterator.hasNext()) {
			if (separator != null) {
				buffer.append(separator);
			}
			Object next = iterator.next();
			if (next != null) {
				buffer.append(next);
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns the escaped value of <b>value</b> specified.
	 */
	private static String getEscapedValue(String value) {
		if (value == null) {
			return "#";
		}
		Matcher matcher = pattern.matcher(value);
		if (matcher.matches()) {
			return matcher.group() + "#";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return URLEncoder.encode(value);
		}
	}

	/**
	 * Returns the unescaped value of <b>value</b> specified.
	 * 
	 * @throws CryptoException
	 */
	private static String getOriginalValue(String value) throws CryptoException {
		if (value == null) {
			throw new CryptoException("value cannot be null");
		}
		String ESCAPED_EMPTY = "#";
		if (value.equals(ESCAPED_EMPTY)) {
			return null;
		}
		Matcher matcher = pattern.matcher(value);
		if (matcher.matches()) {
			return matcher.group().substring(ESCAPED_EMPTY.length());
		}
		return value;
	}

	/**
	 * Returns the Encrypted Representation of Parameters
	 * <p>
	 * The parameters are checked against {@link CryptoUtils#ALLOWED_KEYS}
	 * entries before encrypting. If any of the additional parameter that are
	 * constructed are not existing in {@link CryptoUtils#ALLOWED_KEYS}, then
	 * {@link CryptoException} is thrown.
	 * </p>
	 * 
	 * @throws CryptoException
	 */
	private static String getEncryptedData(Map<String, String> parameters)
			throws CryptoException {
		if ((parameters == null) || parameters.isEmpty()) {
			throw new CryptoException("No Parameters specified!");
		}
		for(String key : parameters.keySet()) {
			if(!ArrayUtils.contains(ALLOWED_KEYS, key)) {
				throw new CryptoException("The parameter " + key + " with value:" + parameters.get(key) + " is not allowed to be encrypted");
			}
		}
		String urlParameterString = getUrlParameterString(parameters);
		int size = urlParameterString.length();
		int fragments = (int) Math.ceil((double) size
				/ (double) MAX_ENCRYPTION_LIMIT);
		String[] fragmentedData = new String[fragments];
		if (fragments > 1) {
			for (int i = 0; i < fragments; i++) {
				int end = (i + 1) * MAX_ENCRYPTION_LIMIT;
				if (end > size) {
					end = size;
				}
				fragmentedData[i] = urlParameterString.substring(i
						* MAX_ENCRYPTION_LIMIT, end);
			}
		} else {
			fragmentedData[0] = urlParameterString;
		}
		byte[] finalBytes = null;
		for (int i = 0; i < fragments; i++) {
			byte[] bytes = EncryptionUtils.encrypt(fragmentedData[i],
					globalPublicKey);
			if (i == 0) {
				finalBytes = ArrayUtils.addAll(
						bytes, null);
			} else {
				finalBytes = ArrayUtils.addAll(
						finalBytes, bytes);
			}
		}
		return Base64.encodeBase64String(finalBytes);
	}

	/**
	 * Decrypts the Encrypted String passed using the global public key.
	 * 
	 * @throws CryptoException
	 */
	private static String decryptEncryptedString(String encryptedString)
			throws CryptoException {
		if (encryptedString == null || encryptedString.length() == 0) {
			throw new CryptoException(
					"null or empty encrypted string passed for decryption");
		}
		byte[] bytes = Base64
				.decodeBase64(encryptedString);
		int size = bytes.length;
		if ((size % DECRYPTION_BLOCK_SIZE) != 0) {
			throw new CryptoException(
					"invalid encrypted string block size!");
		}
		int fragments = size / DECRYPTION_BLOCK_SIZE;
		StringBuilder decryption = new StringBuilder();
		byte[] chunkBytes = new byte[DECRYPTION_BLOCK_SIZE];
		String chunk = null;
		for (int i = 0; i < fragments; i++) {
			System.arraycopy(bytes, i * DECRYPTION_BLOCK_SIZE, chunkBytes, 0,
					DECRYPTION_BLOCK_SIZE);
			chunk = EncryptionUtils.decrypt(chunkBytes, globalPublicKey);
			decryption.append(chunk);
		}
		return decryption.toString();
	}

	/**
	 * True for null, empty or whitespace-only strings.
	 */
	private static boolean isEmpty(String string) {
		if (string == null) {
			return true;
		}
		int length = string.length();
		if (length == 0) {
			return true;
		}
		for (int i = 0; i < length; i++) {
			char c = string.charAt(i);
			if (!Character.isWhitespace(c)) {
				return false;
			}
		}
		return true;
	}

}
