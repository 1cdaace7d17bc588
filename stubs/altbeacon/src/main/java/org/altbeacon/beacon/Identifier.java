// Stand-in for the AltBeacon library: one beacon identifier (a UUID, or a number such as major/minor).
package org.altbeacon.beacon;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class Identifier {
    private final byte[] value;

    private Identifier(byte[] value) {
        this.value = value;
    }

    /** Parses a UUID (with or without dashes), a 0x hex string or a decimal number up to 65535. */
    public static Identifier parse(String text) {
        if (text == null) throw new NullPointerException("Identifier text is null");
        String s = text.trim();
        if (s.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            return fromHex(s.replace("-", ""));
        }
        if (s.matches("(?i)0x[0-9a-f]+")) {
            return fromHex(s.substring(2));
        }
        if (s.matches("[0-9]+")) {
            int n = Integer.parseInt(s);
            if (n > 65535) throw new IllegalArgumentException("Identifier out of range: " + text);
            return new Identifier(new byte[]{(byte) (n >> 8), (byte) n});
        }
        if (s.matches("(?i)[0-9a-f]{32}")) {
            return fromHex(s);
        }
        throw new IllegalArgumentException("Unable to parse identifier: " + text);
    }

    private static Identifier fromHex(String hex) {
        if (hex.length() % 2 != 0) hex = "0" + hex;
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new Identifier(b);
    }

    /** The bytes from start (inclusive) to end (exclusive), reversed when littleEndian. */
    public static Identifier fromBytes(byte[] bytes, int start, int end, boolean littleEndian) {
        if (bytes == null) throw new NullPointerException("bytes are null");
        if (start < 0 || end > bytes.length || start > end) throw new ArrayIndexOutOfBoundsException("bad range " + start + ".." + end);
        byte[] b = Arrays.copyOfRange(bytes, start, end);
        if (littleEndian) {
            for (int i = 0; i < b.length / 2; i++) {
                byte t = b[i];
                b[i] = b[b.length - 1 - i];
                b[b.length - 1 - i] = t;
            }
        }
        return new Identifier(b);
    }

    public UUID toUuid() {
        if (value.length != 16) throw new UnsupportedOperationException("Only 16-byte identifiers are UUIDs");
        ByteBuffer buf = ByteBuffer.wrap(value);
        return new UUID(buf.getLong(), buf.getLong());
    }

    public byte[] toByteArray() {
        return value.clone();
    }

    @Override
    public String toString() {
        if (value.length == 16) return toUuid().toString();
        // A 1-byte or empty identifier prints as a decimal here, while AltBeacon prints decimals
        // only for 2-byte identifiers and 0x hex for other lengths; 16 bytes print as a UUID in
        // both.
        if (value.length <= 2) {
            int n = 0;
            for (byte b : value) n = (n << 8) | (b & 0xff);
            return Integer.toString(n);
        }
        StringBuilder sb = new StringBuilder("0x");
        for (byte b : value) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && Arrays.equals(value, ((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
