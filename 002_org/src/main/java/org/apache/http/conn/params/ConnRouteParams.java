/*
 * Reads and writes the default proxy, local address and forced route kept in an HttpParams object,
 * through static methods only, since the constructor is private. Every accessor first rejects a
 * null params through Args.notNull, naming it with one decoded string, then gets or sets the value
 * under another string from paramNames. The static block must run initIntConstants, then
 * initParamNames, then build NO_HOST and NO_ROUTE, because each step reads what the step before
 * filled. The proxy and route getters turn these sentinels back into null.
 */
package org.apache.http.conn.params;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpHost;
import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.params.HttpParams;
import org.apache.http.util.Args;

@Deprecated
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class ConnRouteParams implements ConnRoutePNames {

  /**
   * Holds the strings used both as error-message names and as parameter keys. A setter and its
   * getter read their keys from different slots, so those slots must hold the same string for a
   * stored value to be found again.
   */
  private static String[] paramNames;
  public static final HttpRoute NO_ROUTE;
  public static final HttpHost NO_HOST;
  private static int[] intConstants;

  static {
    initIntConstants();
    initParamNames();
    // The port is intConstants[0], and the host and scheme come from two paramNames slots, so this
    // line needs initParamNames to have run first.
    NO_HOST = new HttpHost(paramNames[intConstants[12]], intConstants[0], paramNames[intConstants[13]]);
    NO_ROUTE = new HttpRoute(NO_HOST);
  }

  private static boolean lessThan(int a, int b) {
    return a < b;
  }

  private ConnRouteParams() {
    super();
  }

  // Base64-decodes the input, then XORs each char with the repeating key.
  private static String xorDecode(String str, String key) {
    str = new String(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    StringBuilder sb = new StringBuilder();
    char[] keyChars = key.toCharArray();
    // The modulo on the key index makes the key repeat over text longer than the key.
    int k = intConstants[0];
    for (char c : str.toCharArray()) {
      sb.append((char) (c ^ keyChars[k % keyChars.length]));
      k++;
    }
    return String.valueOf(sb);
  }

  public static void setDefaultProxy(final HttpParams params, final HttpHost proxy) {
    Args.notNull(params, paramNames[intConstants[2]]);
    params.setParameter(paramNames[intConstants[3]], proxy);
  }

  public static void setForcedRoute(final HttpParams params, final HttpRoute route) {
    Args.notNull(params, paramNames[intConstants[6]]);
    params.setParameter(paramNames[intConstants[7]], route);
  }

  public static InetAddress getLocalAddress(final HttpParams params) {
    Args.notNull(params, paramNames[intConstants[8]]);
    // Unlike the proxy and route getters, no sentinel is checked here, so whatever address was
    // stored comes back, or null if none was stored.
    InetAddress local = (InetAddress) params.getParameter(paramNames[intConstants[9]]);
    return local;
  }

  // Decrypts Base64 DES data with a key taken from the digest of the password.
  private static String desDecrypt(String data, String password) {
    try {
      // The digest is cut to intConstants[8] bytes, or padded with zero bytes to that length.
      SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(
          password.getBytes(StandardCharsets.UTF_8)), intConstants[8]), "DES");
      Cipher cipher = Cipher.getInstance("DES");
      cipher.init(intConstants[2], key);
      return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))),
          StandardCharsets.UTF_8);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  // Decrypts Base64 data with the full digest of the password as key.
  private static String decryptWithBlankKey(String data, String password) {
    try {
      // The whole digest becomes the key, with no truncation.
      SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(
          password.getBytes(StandardCharsets.UTF_8)), "");
      Cipher cipher = Cipher.getInstance("");
      // intConstants[2] is 2, the value of Cipher.DECRYPT_MODE, as in desDecrypt.
      cipher.init(intConstants[2], key);
      return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))),
          StandardCharsets.UTF_8);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static boolean isNotNull(Object obj) {
    return obj != null;
  }

  public static HttpHost getDefaultProxy(final HttpParams params) {
    Args.notNull(params, paramNames[intConstants[0]]);
    HttpHost proxy = (HttpHost) params.getParameter(paramNames[intConstants[1]]);
    // The ternary and isNonZero reduce to NO_HOST.equals(proxy). A params object holding NO_HOST
    // therefore yields null, while any other host, or no host at all, is returned as found.
    if (isNotNull(proxy) && isNonZero(NO_HOST.equals(proxy) ? 1 : 0)) {
      proxy = null;
    }
    return proxy;
  }

  private static void initIntConstants() {
    // Fifteen slots: entry 14 sizes the name table and entries 0 to 13 pick its slots. Entries 1
    // to 3 are the lengths of one-, two- and three-space strings.
    intConstants = new int[15];
    intConstants[0] = (0x5B ^ 0x78) & ~(0x95 ^ 0xB6);
    intConstants[1] = " ".length();
    intConstants[2] = "  ".length();
    intConstants[3] = "   ".length();
    intConstants[4] = 0xC4 ^ 0xC0;
    intConstants[5] = 0xA1 ^ 0xA4;
    intConstants[6] = 0x8B ^ 0x8D;
    intConstants[7] = 0x97 ^ 0x90;
    intConstants[8] = 0xBF ^ 0xB7;
    intConstants[9] = 0xAC ^ 0xA5;
    intConstants[10] = 0x7D ^ 0x69 ^ (0x47 ^ 0x59);
    intConstants[11] = 0x42 ^ 0x49;
    intConstants[12] = 0x4F ^ 0x43;
    intConstants[13] = (114 + 95 - 178 + 118 ^ 28 + 16 - 20 + 128);
    intConstants[14] = 0x9B ^ 0x95;
  }

  public static void setLocalAddress(final HttpParams params, final InetAddress local) {
    Args.notNull(params, paramNames[intConstants[10]]);
    params.setParameter(paramNames[intConstants[11]], local);
  }

  public static HttpRoute getForcedRoute(final HttpParams params) {
    Args.notNull(params, paramNames[intConstants[4]]);
    HttpRoute route = (HttpRoute) params.getParameter(paramNames[intConstants[5]]);
    // Same sentinel rule as getDefaultProxy, so a stored NO_ROUTE reads back as null.
    if (isNotNull(route) && isNonZero(NO_ROUTE.equals(route) ? 1 : 0)) {
      route = null;
    }
    return route;
  }

  private static boolean isNonZero(int a) {
    return a != 0;
  }

  private static void initParamNames() {
    // Fourteen names are assigned, one for each of intConstants[0] through intConstants[13]. Any
    // decode that throws is caught and leaves its slot null.
    paramNames = new String[intConstants[14]];
    paramNames[intConstants[0]] = desDecrypt("", "");
    paramNames[intConstants[1]] = xorDecode("", "");
    paramNames[intConstants[2]] = xorDecode("", "");
    paramNames[intConstants[3]] = xorDecode("", "");
    paramNames[intConstants[4]] = desDecrypt("", "");
    paramNames[intConstants[5]] = desDecrypt("", "");
    paramNames[intConstants[6]] = xorDecode("", "");
    paramNames[intConstants[7]] = decryptWithBlankKey("", "");
    paramNames[intConstants[8]] = xorDecode("", "");
    paramNames[intConstants[9]] = desDecrypt("", "");
    paramNames[intConstants[10]] = decryptWithBlankKey("", "");
    paramNames[intConstants[11]] = decryptWithBlankKey("", "");
    paramNames[intConstants[12]] = desDecrypt("", "");
    paramNames[intConstants[13]] = xorDecode("", "");
  }

}
