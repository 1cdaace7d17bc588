/*
 * Defines a set of public string constants whose values are produced during class initialization
 * rather than written as literals. The static block first fills an integer table. It then builds a
 * string table by running each entry through one of three decoders: a digest-keyed cipher, a DES
 * cipher, or a Base64-then-XOR routine. Finally it copies table entries into the constants. Both
 * tables are shared static state, and the decoders read the integer table for their cipher mode,
 * key length and starting index, so it must be filled before any decoding runs.
 */
package org.apache.http;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * String constants that are decoded when the class is initialized.
 */
@SuppressWarnings(
{ "UnusedDeclaration", "JavaDoc", "unused" })
public final class HttpHeaders {
  // Fields ====================================================================

  private static int[] intTable;
  // Holds one decoded string per public constant. It is sized from intTable[55] and indexed
  // through intTable, so its contents only mean something after initStringTable has run.
  private static String[] stringTable;

  // Each constant below is a static final field assigned in the static block, so it is not a
  // compile-time constant. Other classes therefore read it at run time, and the first such read
  // triggers the whole decoding sequence.
  public final static String IF_NONE_MATCH;
  public final static String CACHE_CONTROL;
  public final static String RANGE;
  public final static String SERVER;
  public final static String ACCEPT_ENCODING;
  public final static String LOCATION;
  public final static String ALLOW;
  public final static String FROM;
  public final static String IF;
  public final static String MAX_FORWARDS;
  public final static String CONTENT_LANGUAGE;
  public final static String UPGRADE;
  public final static String ETAG;
  public final static String DESTINATION;
  public final static String CONTENT_LOCATION;
  public final static String IF_MODIFIED_SINCE;
  public final static String REFERER;
  public final static String AGE;
  public final static String TRAILER;
  public final static String CONTENT_ENCODING;
  public final static String ACCEPT_RANGES;
  public final static String EXPIRES;
  public final static String IF_RANGE;
  public final static String CONTENT_LENGTH;
  public final static String ACCEPT;
  public final static String AUTHORIZATION;
  public final static String ACCEPT_CHARSET;
  public final static String ACCEPT_LANGUAGE;
  public final static String CONTENT_TYPE;
  public final static String LAST_MODIFIED;
  public final static String PROXY_AUTHORIZATION;
  public final static String STATUS_URI;
  public final static String CONNECTION;
  public final static String HOST;
  public final static String IF_MATCH;
  public final static String PRAGMA;
  public final static String CONTENT_MD5;
  public final static String EXPECT;
  public final static String OVERWRITE;
  public final static String TRANSFER_ENCODING;
  public final static String DATE;
  public final static String RETRY_AFTER;
  public final static String DEPTH;
  public final static String WARNING;
  public final static String CONTENT_RANGE;
  public final static String VARY;
  public final static String PROXY_AUTHENTICATE;
  public final static String VIA;
  public final static String USER_AGENT;
  public final static String TE;
  public final static String DAV;
  public final static String WWW_AUTHENTICATE;
  public final static String LOCK_TOKEN;
  public final static String TIMEOUT;
  public final static String IF_UNMODIFIED_SINCE;
  static {
    // The integer table must be built first, because initStringTable sizes its array from it and
    // every decoder reads it. Swapping these two calls would index into a null array.
    initIntTable();
    initStringTable();
    // Each constant takes the string-table slot named by intTable at its own position. For
    // example, intTable[4] works out to 90 ^ 94 = 4 and intTable[10] to 203 ^ 193 = 10, so those
    // constants read slots 4 and 10. A decoder that returned null leaves its constant null.
    IF_NONE_MATCH = HttpHeaders.stringTable[HttpHeaders.intTable[0]];
    CACHE_CONTROL = HttpHeaders.stringTable[HttpHeaders.intTable[1]];
    RANGE = HttpHeaders.stringTable[HttpHeaders.intTable[2]];
    SERVER = HttpHeaders.stringTable[HttpHeaders.intTable[3]];
    ACCEPT_ENCODING = HttpHeaders.stringTable[HttpHeaders.intTable[4]];
    LOCATION = HttpHeaders.stringTable[HttpHeaders.intTable[5]];
    ALLOW = HttpHeaders.stringTable[HttpHeaders.intTable[6]];
    FROM = HttpHeaders.stringTable[HttpHeaders.intTable[7]];
    IF = HttpHeaders.stringTable[HttpHeaders.intTable[8]];
    MAX_FORWARDS = HttpHeaders.stringTable[HttpHeaders.intTable[9]];
    CONTENT_LANGUAGE = HttpHeaders.stringTable[HttpHeaders.intTable[10]];
    UPGRADE = HttpHeaders.stringTable[HttpHeaders.intTable[11]];
    ETAG = HttpHeaders.stringTable[HttpHeaders.intTable[12]];
    DESTINATION = HttpHeaders.stringTable[HttpHeaders.intTable[13]];
    CONTENT_LOCATION = HttpHeaders.stringTable[HttpHeaders.intTable[14]];
    IF_MODIFIED_SINCE = HttpHeaders.stringTable[HttpHeaders.intTable[15]];
    REFERER = HttpHeaders.stringTable[HttpHeaders.intTable[16]];
    AGE = HttpHeaders.stringTable[HttpHeaders.intTable[17]];
    TRAILER = HttpHeaders.stringTable[HttpHeaders.intTable[18]];
    CONTENT_ENCODING = HttpHeaders.stringTable[HttpHeaders.intTable[19]];
    ACCEPT_RANGES = HttpHeaders.stringTable[HttpHeaders.intTable[20]];
    EXPIRES = HttpHeaders.stringTable[HttpHeaders.intTable[21]];
    IF_RANGE = HttpHeaders.stringTable[HttpHeaders.intTable[22]];
    CONTENT_LENGTH = HttpHeaders.stringTable[HttpHeaders.intTable[23]];
    ACCEPT = HttpHeaders.stringTable[HttpHeaders.intTable[24]];
    AUTHORIZATION = HttpHeaders.stringTable[HttpHeaders.intTable[25]];
    ACCEPT_CHARSET = HttpHeaders.stringTable[HttpHeaders.intTable[26]];
    ACCEPT_LANGUAGE = HttpHeaders.stringTable[HttpHeaders.intTable[27]];
    CONTENT_TYPE = HttpHeaders.stringTable[HttpHeaders.intTable[28]];
    LAST_MODIFIED = HttpHeaders.stringTable[HttpHeaders.intTable[29]];
    PROXY_AUTHORIZATION = HttpHeaders.stringTable[HttpHeaders.intTable[30]];
    STATUS_URI = HttpHeaders.stringTable[HttpHeaders.intTable[31]];
    CONNECTION = HttpHeaders.stringTable[HttpHeaders.intTable[32]];
    HOST = HttpHeaders.stringTable[HttpHeaders.intTable[33]];
    IF_MATCH = HttpHeaders.stringTable[HttpHeaders.intTable[34]];
    PRAGMA = HttpHeaders.stringTable[HttpHeaders.intTable[35]];
    CONTENT_MD5 = HttpHeaders.stringTable[HttpHeaders.intTable[36]];
    EXPECT = HttpHeaders.stringTable[HttpHeaders.intTable[37]];
    OVERWRITE = HttpHeaders.stringTable[HttpHeaders.intTable[38]];
    TRANSFER_ENCODING = HttpHeaders.stringTable[HttpHeaders.intTable[39]];
    DATE = HttpHeaders.stringTable[HttpHeaders.intTable[40]];
    RETRY_AFTER = HttpHeaders.stringTable[HttpHeaders.intTable[41]];
    DEPTH = HttpHeaders.stringTable[HttpHeaders.intTable[42]];
    WARNING = HttpHeaders.stringTable[HttpHeaders.intTable[43]];
    CONTENT_RANGE = HttpHeaders.stringTable[HttpHeaders.intTable[44]];
    VARY = HttpHeaders.stringTable[HttpHeaders.intTable[45]];
    PROXY_AUTHENTICATE = HttpHeaders.stringTable[HttpHeaders.intTable[46]];
    VIA = HttpHeaders.stringTable[HttpHeaders.intTable[47]];
    USER_AGENT = HttpHeaders.stringTable[HttpHeaders.intTable[48]];
    TE = HttpHeaders.stringTable[HttpHeaders.intTable[49]];
    DAV = HttpHeaders.stringTable[HttpHeaders.intTable[50]];
    WWW_AUTHENTICATE = HttpHeaders.stringTable[HttpHeaders.intTable[51]];
    LOCK_TOKEN = HttpHeaders.stringTable[HttpHeaders.intTable[52]];
    TIMEOUT = HttpHeaders.stringTable[HttpHeaders.intTable[53]];
    IF_UNMODIFIED_SINCE = HttpHeaders.stringTable[HttpHeaders.intTable[54]];
  }

  // Private so that this holder of constants cannot be instantiated.
  private HttpHeaders() {
    super();
  }

  // Hashes the UTF-8 bytes of the key with MessageDigest and uses the whole digest as the secret
  // key. It then Base64-decodes the input, runs it through Cipher.doFinal and returns the
  // plaintext read as UTF-8. Any exception, such as a missing algorithm, an unsuitable key length,
  // malformed Base64 or bad padding, is printed and turned into null rather than thrown, so
  // initialization carries on with that slot empty.
  private static String decryptBase64Cipher(String encoded, String key) {
    try {
      byte[] keyHash = MessageDigest.getInstance("")
          .digest(key.getBytes(StandardCharsets.UTF_8));
      Key secretKey = new SecretKeySpec(keyHash, "");
      Cipher cipher = Cipher.getInstance("");
      // intTable[2] is "  ".length(), which is 2, the value of Cipher.DECRYPT_MODE, so the cipher
      // is set up to decrypt.
      cipher.init(intTable[2], secretKey);
      byte[] encrypted = Base64.getDecoder()
          .decode(encoded.getBytes(StandardCharsets.UTF_8));
      byte[] decrypted = cipher.doFinal(encrypted);
      return new String(decrypted, StandardCharsets.UTF_8);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

  }

  // Fills a 56-entry table of small integers computed from constant expressions. Entries 0 to 54
  // serve as string-table indices, and entry 55 serves as the string-table size. In the mixed
  // lines, + and - bind tighter than ^, so intTable[10] is (123 + 24 - 42 + 98) ^ (70 + 17 - 59 +
  // 165) = 203 ^ 193 = 10.
  private static void initIntTable() {
    intTable = new int[56];
    // 0x13 & ~0x13 clears every bit, giving 0, which xorDecode uses as its starting index.
    intTable[0] = (0x48 ^ 0x5B) & ~(0x49 ^ 0x5A);
    // Entries 1 to 3 are the lengths of one-, two- and three-space literals.
    intTable[1] = " ".length();
    intTable[2] = "  ".length();
    intTable[3] = "   ".length();
    intTable[4] = 204 ^ 0x96 ^ (0xC ^ 0x52);
    intTable[5] = 84 ^ 0x68 ^ (7 ^ 0x3E);
    intTable[6] = 198 ^ 192;
    intTable[7] = 46 ^ 62 ^ (127 ^ 104);
    // Works out to 123 ^ 115 = 8, which decryptDesBase64 uses as the DES key length in bytes.
    intTable[8] = 238 ^ 149 ^ (9 ^ 122);
    intTable[9] = 10 ^ 48 ^ (17 ^ 34);
    intTable[10] = 123 + 24 - 42 + 98 ^ 70 + 17 - 59 + 165;
    intTable[11] = 92 ^ 45 ^ (122 ^ 0);
    intTable[12] = 64 ^ 113 ^ (38 ^ 27);
    intTable[13] = 13 + 110 - -10 + 1 ^ 48 + 29 - 56 + 118;
    intTable[14] = " ".length() ^ (106 ^ 101);
    intTable[15] = 25 ^ 22;
    intTable[16] = 72 ^ 88;
    intTable[17] = 47 + 37 - -37 + 25 ^ 49 + 11 - 39 + 110;
    intTable[18] = 59 + 180 - 163 + 112 ^ 148 + 6 - 47 + 67;
    intTable[19] = 30 ^ 13;
    intTable[20] = 173 ^ 141 ^ (29 ^ 41);
    intTable[21] = 14 ^ 27;
    intTable[22] = 72 ^ 94;
    intTable[23] = 89 ^ 78;
    intTable[24] = 60 ^ 56 ^ (174 ^ 178);
    intTable[25] = 163 ^ 186;
    intTable[26] = 155 ^ 129;
    intTable[27] = 233 ^ 130 ^ (223 ^ 175);
    intTable[28] = 45 + 117 - 60 + 64 ^ 7 + 64 - 29 + 144;
    intTable[29] = 165 ^ 129 ^ (108 ^ 85);
    intTable[30] = 101 + 15 - -13 + 28 ^ 50 + 0 - -68 + 13;
    intTable[31] = 1 + 94 - 5 + 40 ^ 103 + 104 - 56 + 6;
    intTable[32] = 86 ^ 79 ^ (181 ^ 140);
    intTable[33] = 11 ^ 42;
    intTable[34] = 145 + 120 - 166 + 62 ^ 2 + 53 - -8 + 68;
    intTable[35] = 228 ^ 199;
    intTable[36] = 132 + 91 - 206 + 132 ^ 102 + 27 - 116 + 164;
    intTable[37] = 120 ^ 85 ^ (71 ^ 79);
    intTable[38] = 100 ^ 66;
    intTable[39] = 35 ^ 6 ^ "  ".length();
    intTable[40] = 92 ^ 116;
    intTable[41] = 155 ^ 178;
    intTable[42] = 13 ^ 91 ^ (220 ^ 160);
    intTable[43] = 2 ^ 41;
    intTable[44] = 187 ^ 151;
    intTable[45] = 13 ^ 127 ^ (102 ^ 57);
    intTable[46] = 157 ^ 179;
    intTable[47] = 9 + 28 - -180 + 16 ^ 109 + 177 - 270 + 182;
    intTable[48] = 14 + 122 - 107 + 112 ^ 141 + 173 - 205 + 80;
    intTable[49] = 27 + 21 - -11 + 82 ^ 13 + 12 - -5 + 158;
    intTable[50] = 72 ^ 122;
    intTable[51] = 198 ^ 192 ^ (151 ^ 162);
    intTable[52] = 56 + 55 - 86 + 124 ^ 54 + 46 - 99 + 160;
    intTable[53] = 154 ^ 175;
    intTable[54] = 24 + 137 - 28 + 37 ^ 86 + 127 - 190 + 133;
    // 82 ^ 101 = 55, the size of stringTable, giving one slot for each of indices 0 to 54.
    intTable[55] = 105 ^ 59 ^ (90 ^ 63);
  }

  // Follows the same flow as decryptBase64Cipher, but Arrays.copyOf cuts the digest to intTable[8]
  // = 8 bytes, because a DES key is 8 bytes long. copyOf would zero-pad a shorter digest. Errors
  // are printed and give null instead of propagating.
  private static String decryptDesBase64(String encoded, String key) {
    try {
      byte[] keyHash = Arrays.copyOf(MessageDigest.getInstance("")
          .digest(key.getBytes(StandardCharsets.UTF_8)), intTable[8]);
      Key secretKey = new SecretKeySpec(keyHash, "DES");
      Cipher cipher = Cipher.getInstance("DES");
      cipher.init(intTable[2], secretKey);
      byte[] encrypted = Base64.getDecoder()
          .decode(encoded.getBytes(StandardCharsets.UTF_8));
      byte[] decrypted = cipher.doFinal(encrypted);
      return new String(decrypted, StandardCharsets.UTF_8);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  // Allocates the string table and fills each slot through one decoder. Each slot index comes from
  // intTable, so the order of the statements does not have to match the order of the slots. Only
  // xorDecode can throw out of here, since both cipher routines catch everything. An exception
  // escaping the static block makes the class fail to initialize.
  private static void initStringTable() {
    stringTable = new String[intTable[55]];
    HttpHeaders.stringTable[HttpHeaders.intTable[0]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[1]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[2]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[3]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[4]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[5]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[6]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[7]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[8]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[9]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[10]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[11]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[12]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[13]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[14]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[15]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[16]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[17]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[18]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[19]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[20]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[21]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[22]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[23]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[24]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[25]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[26]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[27]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[28]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[29]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[30]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[31]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[32]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[33]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[34]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[35]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[36]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[37]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[38]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[39]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[40]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[41]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[42]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[43]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[44]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[45]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[46]] = HttpHeaders.decryptDesBase64("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[47]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[48]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[49]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[50]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[51]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[52]] = HttpHeaders.decryptBase64Cipher("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[53]] = HttpHeaders.xorDecode("", "");
    HttpHeaders.stringTable[HttpHeaders.intTable[54]] = HttpHeaders.decryptDesBase64("", "");
  }

  // Base64-decodes the input, reads the bytes back as UTF-8 text, and XORs each resulting char
  // with the key chars in turn, wrapping with keyIndex % keyChars.length. With a two-char key,
  // chars 0, 1, 2 and 3 use key chars 0, 1, 0 and 1. The XOR runs over UTF-16 chars, not bytes, so
  // a multi-byte UTF-8 sequence that became one char is combined with a single key char. Malformed
  // Base64 throws IllegalArgumentException, which is not caught here.
  private static String xorDecode(String encoded, String key) {
    encoded = new String(Base64.getDecoder()
        .decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    StringBuilder result = new StringBuilder();
    char[] keyChars = key.toCharArray();
    // keyIndex and i both start at intTable[0], which is 0, and are incremented together, so
    // keyIndex always equals i. It exists only to feed the modulo wrap over the key.
    int keyIndex = HttpHeaders.intTable[0];
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int i = HttpHeaders.intTable[0];
    while (HttpHeaders.isLessThan(i, length)) {
      // Both operands are chars, so the int XOR result fits in 16 bits and the cast back to char
      // loses nothing.
      result.append(((char) (chars[i] ^ keyChars[keyIndex % keyChars.length])));
      ""
          .length();
      ++keyIndex;
      ++i;
      ""
          .length();
      if (-" ".length() > 0) {
        return null;
      }
    }

    // Input that decodes to no characters skips the loop and returns an empty string.
    return String.valueOf(result);
  }

  // Plain strict comparison used as the loop condition in xorDecode. Equal values return false, so
  // the loop stops once i reaches length.
  private static boolean isLessThan(int left, int right) {
    return left < right;
  }
}
