package app.socket;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One signaling frame: 2-byte magic, 4-byte payload length, 2-byte type (a RequestType value) and
 * a UTF-8 JSON payload. An outgoing event fills data with put; an incoming one holds the raw
 * payload until parse turns it into data.
 */
public final class SocketEvent {
    /** Magic prefix of every frame. */
    public static final byte[] header = {(byte) 0x4D, (byte) 0x53};

    public short type;
    public byte[] payload = new byte[0];
    public int length;
    public JSONObject data;

    public SocketEvent(RequestType type) {
        this(type.value);
        this.data = new JSONObject();
    }

    public SocketEvent(short type) {
        this.type = type;
    }

    public void put(String key, Object value) {
        if (data == null) {
            data = new JSONObject();
        }
        try {
            data.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the received payload into data, once; an empty or malformed payload leaves data null.
     */
    public void parse() {
        if (data != null || length <= 0) {
            return;
        }
        try {
            data = new JSONObject(new String(payload, 0, length, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The int under key; 0 without a payload. */
    public int getSafeInt(String key) throws JSONException {
        parse();
        return data != null ? data.getInt(key) : 0;
    }

    /** The int under key, 0 when absent or not a number. */
    public int optInt(String key) {
        parse();
        return data != null ? data.optInt(key) : 0;
    }

    /** The string under key, null when absent. */
    public String getString(String key) {
        parse();
        return data != null && data.has(key) && !data.isNull(key) ? data.optString(key) : null;
    }

    /** The string under key; null without a payload. */
    public String getSafeString(String key) throws JSONException {
        parse();
        return data != null ? data.getString(key) : null;
    }

    public boolean getBoolean(String key) {
        parse();
        return data != null && data.optBoolean(key);
    }

    /** The raw value under key (a JSONObject, JSONArray, String, number or Boolean). */
    public Object get(String key) throws JSONException {
        parse();
        return data != null ? data.get(key) : null;
    }

    @Override
    public String toString() {
        return "SocketEvent{type=" + type + ", data=" + data + "}";
    }
}
