/*
 * Builds a set of digest algorithm name strings when the class loads. The static block first fills
 * an int table of indexes and parameters, then fills a string table by running each encoded
 * payload through one of three decoders, then copies chosen entries into the public constants. The
 * decoders are a Base64-plus-cipher path, a Base64-plus-DES path and a Base64-plus-XOR path.
 * values() copies part of the string table into a new array. The int table must exist before any
 * decoder runs, because every decoder reads it.
 */
package org.apache.commons.codec.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static members and has a private constructor, so it is used through its constants and
 * values() alone.
 */
public
class MessageDigestAlgorithms
{
/**
 * Assigned once in the static block from the string table, so it holds whatever its decoder
 * returned, including null if decoding failed.
 */
public static final
String MD2;
public static final
String MD5;
public static final
String SHA_1;
public static final
String SHA_224;
public static final
String SHA_256;
public static final
String SHA_384;
public static final
String SHA_512;
public static final
String SHA3_224;
public static final
String SHA3_256;
public static final
String SHA3_384;
public static final
String SHA3_512;
/**
 * Decoded values, indexed only through positions read from constants; sized in initStrings by
 * constants[22].
 */
private static
String[] strings;
/**
 * Index and parameter table read by every other member, including the decoders, so initConstants
 * must run before anything else.
 */
private static
int[] constants;

// Decrypts a Base64 payload with a key derived from the digest of the second argument.
private static
String decryptCipher(final String s, final String s2)
{
    try {
        // The key bytes are the digest of the second argument's UTF-8 bytes, so the same
        // passphrase always yields the same key.
        final SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(s2.getBytes(StandardCharsets.UTF_8)), "");
        final Cipher instance = Cipher.getInstance("");
        // constants[3] is the length of a two-character string, which equals Cipher.DECRYPT_MODE.
        instance.init(MessageDigestAlgorithms.constants[3], secretKeySpec);
        // Order is Base64 decode, then decrypt, then read the plaintext bytes as UTF-8.
        return new String(instance.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
    }
    catch (Exception ex) {
        // Any failure, such as an unknown algorithm, a bad key, bad padding or bad Base64, is
        // printed and becomes null instead of an exception.
        ex.printStackTrace();
        return null;
    }
}

private static
void initStrings()
{
    // Every index written below must be less than this size; otherwise class initialization throws
    // and the class cannot be used.
    MessageDigestAlgorithms.strings = new String[MessageDigestAlgorithms.constants[22]];
    // Slot positions come from the table, not from the order of these lines; for example, slot
    // constants[0] is filled near the end.
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[1]] = decryptCipher("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[2]] = decodeXor("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[3]] = decryptCipher("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[4]] = decryptCipher("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[5]] = decryptDes("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[6]] = decodeXor("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[7]] = decryptDes("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[8]] = decryptCipher("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[9]] = decodeXor("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[10]] = decryptCipher("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[11]] = decodeXor("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[0]] = decryptDes("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[12]] = decryptCipher("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[13]] = decryptCipher("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[14]] = decryptCipher("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[15]] = decodeXor("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[16]] = decodeXor("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[17]] = decryptCipher("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[18]] = decryptDes("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[19]] = decryptCipher("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[20]] = decryptCipher("", "");
    MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[21]] = decryptDes("", "");
}

public static
String[] values() {
    // The result length comes from constants[0], and slots constants[1] to constants[11] are
    // copied to the same positions. Because the array is new, changing it leaves the string table
    // untouched.
    final String[] array = new String[MessageDigestAlgorithms.constants[0]];
    array[MessageDigestAlgorithms.constants[1]] = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[1]];
    array[MessageDigestAlgorithms.constants[2]] = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[2]];
    array[MessageDigestAlgorithms.constants[3]] = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[3]];
    array[MessageDigestAlgorithms.constants[4]] = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[4]];
    array[MessageDigestAlgorithms.constants[5]] = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[5]];
    array[MessageDigestAlgorithms.constants[6]] = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[6]];
    array[MessageDigestAlgorithms.constants[7]] = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[7]];
    array[MessageDigestAlgorithms.constants[8]] = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[8]];
    array[MessageDigestAlgorithms.constants[9]] = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[9]];
    array[MessageDigestAlgorithms.constants[10]] = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[10]];
    array[MessageDigestAlgorithms.constants[11]] = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[11]];
    return array;
}

// Base64-decodes the first argument and XORs it with the characters of the second, repeated.
private static
String decodeXor(final String s, final String s2) {
    // The Base64 payload is read back as UTF-8 text before the XOR, so the XOR works on chars
    // rather than bytes.
    final String s3 = new String(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    final StringBuilder sb = new StringBuilder();
    final char[] charArray = s2.toCharArray();
    // n walks the key and i walks the data; both start at constants[1].
    int n = MessageDigestAlgorithms.constants[1];
    final char[] charArray2 = s3.toCharArray();
    final int length = charArray2.length;
    int i = MessageDigestAlgorithms.constants[1];
    "".length();
    if (4 != 4) {
        return null;
    }
    while (isLessThan(i, length)) {
        // The key index wraps with a modulo, so a key shorter than the data repeats from its
        // start.
        sb.append((char)(charArray2[i] ^ charArray[n % charArray.length]));
        "".length();
        ++n;
        ++i;
        "".length();
    }
    return String.valueOf(sb);
}

private static
void initConstants()
{
    // There are 23 slots; index 22 is used only to size the string table.
    MessageDigestAlgorithms.constants = new int[23];
    // Each value comes from a fixed expression that is evaluated once here, at class load.
    MessageDigestAlgorithms.constants[0] = 0x5e ^ 0x55;
    MessageDigestAlgorithms.constants[1] = (0xb4 ^ 0xad) & ~(0xa0 ^ 0xb9);
    // Slots 2 to 4 are the lengths of strings made of one, two and three spaces, which gives 1, 2
    // and 3.
    MessageDigestAlgorithms.constants[2] = " ".length();
    MessageDigestAlgorithms.constants[3] = "  ".length();
    MessageDigestAlgorithms.constants[4] = "   ".length();
    MessageDigestAlgorithms.constants[5] = 0x7d ^ 0x79;
    MessageDigestAlgorithms.constants[6] = " ".length() ^ (0x31 ^ 0x35);
    MessageDigestAlgorithms.constants[7] = 0x50 ^ 0x56;
    MessageDigestAlgorithms.constants[8] = 0x84 ^ 0x83;
    MessageDigestAlgorithms.constants[9] = 0xa ^ 2;
    MessageDigestAlgorithms.constants[10] = 0x23 ^ 0x2a;
    MessageDigestAlgorithms.constants[11] = 0xb7 ^ 0xc1 ^ (0x41 ^ 0x3d);
    MessageDigestAlgorithms.constants[12] = 0x32 ^ 0x6d ^ (0x39 ^ 0x6a);
    // In Java, + and - bind tighter than ^, so each side's sum is worked out first and the two
    // sums are then XORed.
    MessageDigestAlgorithms.constants[13] = 142 + 48 - 158 + 116 ^ 4 + 63 - 22 + 108;
    MessageDigestAlgorithms.constants[14] = 0x42 ^ 0x2f ^ (0x14 ^ 0x77);
    MessageDigestAlgorithms.constants[15] = 0x22 ^ 0x2d;
    MessageDigestAlgorithms.constants[16] = 0x1f ^ 0xf;
    MessageDigestAlgorithms.constants[17] = 0xa6 ^ 0xb7;
    MessageDigestAlgorithms.constants[18] = 0x1f ^ 0xd;
    MessageDigestAlgorithms.constants[19] = 0x73 ^ 0x33 ^ (0xc7 ^ 0x94);
    MessageDigestAlgorithms.constants[20] = 0x3c ^ 0x28;
    // This has the same shape as slot 13: two sums that are XORed.
    MessageDigestAlgorithms.constants[21] = 49 + 186 - 147 + 122 ^ 142 + 25 - 131 + 163;
    MessageDigestAlgorithms.constants[22] = 94 + 14 - -23 + 31 ^ 158 + 116 - 192 + 98;
}

private static
boolean isLessThan(final int n, final int n2) {
    return n < n2;
}

/**
 * The private constructor blocks instantiation.
 */
private MessageDigestAlgorithms() {
}

// Decrypts a Base64 payload with DES, keyed by the first 8 bytes of a digest of the second argument.
private static
String decryptDes(final String s, final String s2) {
    try {
        // Arrays.copyOf cuts the digest down to constants[9] bytes for the DES key. It would pad
        // with zero bytes if the digest were shorter.
        final SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(s2.getBytes(StandardCharsets.UTF_8)), MessageDigestAlgorithms.constants[9]), "DES");
        final Cipher instance = Cipher.getInstance("DES");
        // Uses the same decrypt mode constant as decryptCipher.
        instance.init(MessageDigestAlgorithms.constants[3], secretKeySpec);
        return new String(instance.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
    }
    catch (Exception ex) {
        // On failure it prints the error and returns null, like decryptCipher, so a bad payload
        // leaves a null slot.
        ex.printStackTrace();
        return null;
    }
}

static {
    // The order is required: constants, then strings, then the public fields, because each step
    // reads what the step before it built.
    initConstants();
    initStrings();
    // Each field reads one fixed slot; a slot that failed to decode leaves its field null.
    SHA_256 = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[0]];
    SHA3_384 = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[12]];
    SHA3_256 = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[13]];
    SHA3_512 = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[14]];
    SHA_224 = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[15]];
    SHA_512 = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[16]];
    SHA_1 = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[17]];
    SHA3_224 = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[18]];
    MD5 = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[19]];
    SHA_384 = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[20]];
    MD2 = MessageDigestAlgorithms.strings[MessageDigestAlgorithms.constants[21]];
}
}
