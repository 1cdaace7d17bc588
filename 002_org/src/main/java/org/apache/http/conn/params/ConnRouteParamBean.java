/*
 * Stores a default proxy, a local address or a forced route into a wrapped HttpParams object, each
 * under a parameter name held in a static table. The static block must fill intConstants before
 * paramNames, because the table's size and every slot index are read from intConstants. The
 * setters write straight through to the params object inherited from HttpAbstractParamBean, so the
 * bean keeps no state of its own beyond the shared static tables.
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
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.params.HttpAbstractParamBean;
import org.apache.http.params.HttpParams;

@Deprecated
public class ConnRouteParamBean extends HttpAbstractParamBean {

  private static int[] intConstants;
  private static String[] paramNames;

  static {
    initIntConstants();
    initParamNames();
  }

  public ConnRouteParamBean (final HttpParams params) {
    super(params);
  }

  private static void initParamNames() {
    // Sized to three entries, since intConstants[3] is the length of a three-space string. A
    // decode that throws leaves its slot null, because desDecrypt returns null on any exception.
    paramNames = new String[intConstants[3]];
    paramNames[intConstants[0]] = xorDecode("", "");
    paramNames[intConstants[1]] = xorDecode("", "");
    paramNames[intConstants[2]] = desDecrypt("", "");
  }

  public void setDefaultProxy (final HttpHost defaultProxy) {
    params.setParameter(paramNames[intConstants[0]], defaultProxy);
  }

  // Base64-decodes the input, then XORs each char with the repeating key.
  private static String xorDecode(String str, String key) {
    str = new String(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    StringBuilder sb = new StringBuilder();
    char[] keyChars = key.toCharArray();
    // The key index rises by one per character and the modulo wraps it, so the key repeats over
    // text longer than the key.
    int k = intConstants[0];
    for (char c : str.toCharArray()) {
      sb.append((char) (c ^ keyChars[k % keyChars.length]));
      k++;
    }
    return String.valueOf(sb);
  }

  // Decrypts Base64 DES data with a key taken from the digest of the password.
  private static String desDecrypt(String data, String password) {
    try {
      // Arrays.copyOf cuts the digest to intConstants[4] bytes, or pads it with zero bytes if the
      // digest is shorter.
      SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(
          password.getBytes(StandardCharsets.UTF_8)), intConstants[4]), "DES");
      Cipher cipher = Cipher.getInstance("DES");
      // intConstants[2] is 2, the value of Cipher.DECRYPT_MODE.
      cipher.init(intConstants[2], key);
      return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))),
          StandardCharsets.UTF_8);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static void initIntConstants() {
    intConstants = new int[5];
    intConstants[0] = (0x4B ^ 0x57 ^ (0xA ^ 0x2D)) & (0x61 ^ 0x78 ^ (0x1B ^ 0x39) ^ -" ".length());
    intConstants[1] = " ".length();
    intConstants[2] = "  ".length();
    intConstants[3] = "   ".length();
    intConstants[4] = 0x1D ^ 0x15;
  }

  public void setForcedRoute (final HttpRoute route) {
    params.setParameter(paramNames[intConstants[2]], route);
  }

  private static boolean lessThan(int a, int b) {
    return a < b;
  }

  public void setLocalAddress (final InetAddress address) {
    params.setParameter(paramNames[intConstants[1]], address);
  }

}
