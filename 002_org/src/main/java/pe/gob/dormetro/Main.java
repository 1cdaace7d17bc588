/*
 * Runs a single HTTP GET and records the outcome through Logs.saveLogToFile. Its static
 * initializer builds the same two tables as Logs: the index table first, then eight text constants
 * recovered by DES, digest-keyed or XOR decoding. These constants supply the URL, the one query
 * parameter, the one request header and the two log-file suffixes. main only calls taskTrama,
 * which logs the response body on success or the exception message on failure, each under its own
 * suffix.
 */
package pe.gob.dormetro;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class Main {

    /**
     * intConstants[i] == i for i from 0 to 8; index 2 doubles as the cipher mode and index 8 as
     * the DES key length.
     */
    private static int[] intConstants;
    private static String[] stringConstants;

    static {
        initIntConstants();
        initStringConstants();
    }

    private static void initStringConstants() {
        // Eight slots, indices 0 to 7, one per constant assigned below.
        stringConstants = new String[intConstants[8]];
        stringConstants[intConstants[0]] = decryptDes(
                "",
                "");
        stringConstants[intConstants[1]] = decryptDes("",
                "");
        stringConstants[intConstants[2]] = decryptWithDigest(
                "",
                "");
        stringConstants[intConstants[3]] = decryptDes("", "");
        stringConstants[intConstants[4]] = decryptDes("", "");
        stringConstants[intConstants[5]] = xorDecode("", "");
        stringConstants[intConstants[6]] = decryptDes("", "");
        stringConstants[intConstants[7]] = decryptWithDigest(
                "",
                "");

    }

    private static void initIntConstants() {
        intConstants = new int[9];
        intConstants[0] = 0;
        intConstants[1] = 1;
        intConstants[2] = 2;
        intConstants[3] = 3;
        intConstants[4] = 4;
        intConstants[5] = 5;
        intConstants[6] = 6;
        intConstants[7] = 7;
        intConstants[8] = 8;
    }

    public static void main(String[] args) {

        taskTrama();
    }
    
    /**
     * Decrypts Base64 text s with a key made from the full digest of k; prints the stack trace and
     * returns null on any exception.
     */
    private static String decryptWithDigest(String s, String k) {
        try {

            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(k.getBytes(StandardCharsets.UTF_8)),
                    "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(intConstants[2], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Performs the request and always writes one log entry, either the body or the error message;
     * exceptions never reach main.
     */
    private static void taskTrama() {
        String result = stringConstants[intConstants[0]];

        try {
            HttpClient httpclient = HttpClients.createDefault();
            URIBuilder builder = new URIBuilder(stringConstants[intConstants[1]]);
            // Adds exactly one query parameter, taking its name from index 2 and its value from
            // index 3.
            builder.addParameter(stringConstants[intConstants[2]], stringConstants[intConstants[3]]);

            URI uri = builder.build();
            HttpGet request = new HttpGet(uri);
            request.setHeader(stringConstants[intConstants[4]], stringConstants[intConstants[5]]);

            HttpResponse response = httpclient.execute(request);
            HttpEntity entity = response.getEntity();

            // The whole response body is read into memory as UTF-8 before logging.
            result = EntityUtils.toString(entity, StandardCharsets.UTF_8);

            // Index 6 holds the suffix for successful responses, so they go to a file separate
            // from errors (index 7).
            Logs.saveLogToFile(result, stringConstants[intConstants[6]]);

        } catch (Exception e) {
            System.out.println(e.getMessage());
            // The message is printed to the console and also appended to the error log named with
            // the index 7 suffix.
            Logs.saveLogToFile(e.getMessage(), stringConstants[intConstants[7]]);
        }
    }

    private static boolean isLessThan(int a, int b) {
        return a < b;
    }

    /**
     * Builds a DES key from the first 8 bytes of the digest of k, decrypts the Base64 text s, and
     * returns null after printing the stack trace on failure.
     */
    private static String decryptDes(String s, String k) {
        try {
            SecretKeySpec key = new SecretKeySpec(
                    Arrays.copyOf(MessageDigest.getInstance("").digest(k.getBytes(StandardCharsets.UTF_8)),
                            intConstants[8]),
                    "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[2], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Base64-decodes data, then XORs each character with the key cycled by position; e.g. with a
     * 2-character key, data characters 0, 2, 4 use key character 0.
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

}
