/*
 * Writes one timestamped line per call to a log file whose directory depends on the operating
 * system. A static initializer fills an index table, then a table of text constants recovered from
 * Base64 through XOR or a cipher, then stores a lower-cased system property in os. Every later
 * lookup goes through these two tables, so they must be built in that order before saveLogToFile
 * runs. saveLogToFile picks a directory by matching os against stored substrings, builds the file
 * name from a date pattern and the caller's suffix, and appends the message.
 */
package pe.gob.dormetro;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Salida del programa.
 * 
 * <ol>
 * <li>Ubica el SO.</li>
 * <li>Obtiene la hora actual.</li>
 * <li>Ubica el path donde se almacenará el log.</li>
 * <li>Escribe el archivo log.</li>
 * </ol>
 *
 */
public class Logs {
    /**
     * Holds intConstants[i] == i for i from 0 to 16, so each index expression below resolves to
     * its own number.
     */
    private static int[] intConstants;
    /**
     * Sixteen text constants (intConstants[16] slots), one per index 0 to 15; an entry is null if
     * its decryption failed.
     */
    private static String[] stringConstants;
    static final String os;

    static {
        initIntConstants();
        initStringConstants();
        // Lower-cased once here so every contains check in saveLogToFile compares against
        // lower-case text.
        os = System.getProperty(stringConstants[intConstants[15]]).toLowerCase();

    }

    private static boolean isZero(int v) {
        return v == 0;
    }

    private static boolean isNonZero(int v) {
        return v != 0;
    }

    /**
     * Builds a DES key from the digest of k and decrypts the Base64 text s; on any exception it
     * prints the stack trace and returns null instead of throwing.
     */
    private static String decryptDes(String s, String k) {
        try {

            // DES takes an 8-byte key, so the digest is cut to its first intConstants[8] == 8
            // bytes.
            SecretKeySpec key = new SecretKeySpec(
                    Arrays.copyOf(MessageDigest.getInstance("").digest(k.getBytes(StandardCharsets.UTF_8)),
                            intConstants[8]),
                    "DES");
            Cipher cipher = Cipher.getInstance("DES");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(intConstants[2], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void initStringConstants() {
        stringConstants = new String[intConstants[16]];
        stringConstants[intConstants[0]] = xorDecode(
                "",
                "");
        stringConstants[intConstants[1]] = decryptWithDigest(
                "",
                "");
        stringConstants[intConstants[2]] = xorDecode(
                "",
                "");
        stringConstants[intConstants[3]] = xorDecode(
                "",
                "");
        stringConstants[intConstants[4]] = decryptWithDigest("", "");
        stringConstants[intConstants[5]] = decryptWithDigest("", "");
        stringConstants[intConstants[6]] = xorDecode(
                "",
                "");
        stringConstants[intConstants[7]] = decryptWithDigest(
                "",
                "");
        stringConstants[intConstants[8]] = decryptDes(
                "",
                "");
        stringConstants[intConstants[9]] = xorDecode(
                "",
                "");
        stringConstants[intConstants[10]] = xorDecode(
                "",
                "");
        stringConstants[intConstants[11]] = decryptWithDigest("", "");
        stringConstants[intConstants[12]] = decryptDes(
                "",
                "");
        stringConstants[intConstants[13]] = xorDecode(
                "",
                "");
        stringConstants[intConstants[14]] = decryptWithDigest(
                "",
                "");
        stringConstants[intConstants[15]] = decryptDes(
                "",
                "");

    }

    /**
     * Guarda los registros en un archivo de Log.
     * 
     * @param message texto a registrar
     * @param filename sufijo del nombre del archivo
     */
    public static void saveLogToFile(String message, String filename) {
        LocalDateTime currentTime = LocalDateTime.now();
        String path = stringConstants[intConstants[0]];
        // Each os.contains(...) ? 1 : 0 wrapped in isNonZero or !isZero reduces to the boolean
        // itself; the first match wins, and if none match the default path from index 0 is kept.
        if (isNonZero(os.contains(stringConstants[intConstants[1]]) ? intConstants[1] : intConstants[0])) {
            path = stringConstants[intConstants[2]];
        }
        else if (!isZero(os.contains(stringConstants[intConstants[3]]) ? intConstants[1] : intConstants[0]) || !isZero(os.contains(stringConstants[intConstants[4]]) ? intConstants[1] : intConstants[0])
                || isNonZero(os.contains(stringConstants[intConstants[5]]) ? intConstants[1] : intConstants[0])) {
            path = stringConstants[intConstants[6]];
        }
        try {
            // An empty suffix gives the fixed name from index 7; otherwise the index 8 prefix is
            // joined to the suffix, e.g. suffix "x" becomes that prefix plus "x".
            filename = isNonZero((filename.isEmpty()) ? intConstants[1] : intConstants[0]) ? stringConstants[intConstants[7]]
                    : stringConstants[intConstants[8]] + filename;

            File dir = new File(path);
            // Missing directories, including parents, are created so the FileWriter below can open
            // a file inside them.
            if (isZero((dir.exists()) ? intConstants[1] : intConstants[0])) {
                dir.mkdirs();
            }

            // The second argument is 1 != 0, i.e. true, so the file is opened in append mode and
            // earlier lines are kept.
            FileWriter fileWriter = new FileWriter(
                    path + stringConstants[intConstants[9]]
                            + currentTime.format(DateTimeFormatter.ofPattern(stringConstants[intConstants[10]])) + filename
                            + stringConstants[intConstants[11]],
                    intConstants[1] != intConstants[0]);
            BufferedWriter bw = new BufferedWriter(fileWriter);
            // currentTime is taken once, so the date in the file name and the timestamp on the
            // line come from the same instant.
            bw.write(currentTime.format(DateTimeFormatter.ofPattern(stringConstants[intConstants[12]])) + stringConstants[intConstants[13]] + message);
            bw.newLine();
            bw.close();
        } catch (Exception e) {
            // Any failure while naming, creating or writing the file is reported only as a fixed
            // console message; the caller never sees an exception.
            System.out.println(stringConstants[intConstants[14]]);
        }
    }

    /**
     * Base64-decodes data to UTF-8 text, then XORs each character with the key character at the
     * same position modulo the key length; with a 3-character key, the 4th data character uses key
     * character 0 (3 % 3).
     */
    private static String xorDecode(String data, String key) {
        data = new String(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decoded = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int index = intConstants[0];

        for (char c : data.toCharArray()) {
            decoded.append((char) (c ^ keyChars[index % keyChars.length]));
            index++;
        }

        return String.valueOf(decoded);
    }

    private static boolean isLessThan(int a, int b) {
        return a < b;
    }

    /**
     * Must run before initStringConstants and every other lookup, since all array sizes and
     * indices in this class are read from this table.
     */
    private static void initIntConstants() {
        intConstants = new int[17];
        intConstants[0] = 0;
        intConstants[1] = 1;
        intConstants[2] = 2;
        intConstants[3] = 3;
        intConstants[4] = 4;
        intConstants[5] = 5;
        intConstants[6] = 6;
        intConstants[7] = 7;
        intConstants[8] = 8;
        intConstants[9] = 9;
        intConstants[10] = 10;
        intConstants[11] = 11;
        intConstants[12] = 12;
        intConstants[13] = 13;
        intConstants[14] = 14;
        intConstants[15] = 15;
        intConstants[16] = 16;
    }

    /**
     * Same flow as decryptDes, but the whole digest of k is the key and the algorithm names come
     * from the string arguments; returns null after printing the stack trace on failure.
     */
    private static String decryptWithDigest(String s, String k) {
        try {

            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(k.getBytes(StandardCharsets.UTF_8)),
                    "");
            Cipher cipher = Cipher.getInstance("");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(intConstants[2], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
