/*
 * Stores settings as a string-keyed map whose values are plain objects or nested NetworkView
 * children, and moves them to and from JSON. loadJson turns each nested JSON object into a child
 * SettingsMap and stores other values as parsed. writeTo hands the keys, optionally sorted, to
 * FileUtils.writeJsonObject. The saved flag is set only after a file load or write finishes
 * without an exception, and nothing here resets it. copyObject, equals and hashCode all work from
 * the map's contents.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.telvizo.labs.enviz.utils.CompressionType;
import com.telvizo.labs.enviz.utils.OnOffSwitch;

public class SettingsMap implements NetworkView {

    private Map map;
    private boolean saved;

    public SettingsMap() {
        map = new HashMap();
    }

    /**
     * Values that are not NetworkView are shared with the source map, not copied. Replacing the
     * value of an existing key is not a structural change to a HashMap, so putting during the
     * entrySet iteration does not throw ConcurrentModificationException.
     */
    private SettingsMap(Map source) {
        this.map = new HashMap(source);
        Iterator iterator = this.map.entrySet().iterator();

        while(true) {
            while(iterator.hasNext()) {
                Entry entry = (Entry) iterator.next();
                if (entry.getValue() instanceof NetworkView) {
                    // nested settings get their own copy
                    NetworkView child = (NetworkView) entry.getValue();
                    this.map.put(entry.getKey(), child.copyObject());
                }
            }

            return;
        }
    }

    @Override
    public NetworkView copyObject() {
        return new SettingsMap(this.map);
    }

    @Override
    public final int hashCode() {
        return this.map.hashCode();
    }

    /**
     * Any NetworkView of the same size whose get returns an equal value for each key counts as
     * equal, so a match does not have to be a SettingsMap.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other == null) {
            return false;
        } else if (!(other instanceof NetworkView)) {
            return false;
        } else {
            NetworkView otherView = (NetworkView) other;
            if (this.map.size() != otherView.size()) {
                return false;
            } else {
                Iterator iterator = this.map.entrySet().iterator();

                while(iterator.hasNext()) {
                    Entry entry = (Entry) iterator.next();
                    Object value = entry.getValue();
                    Object otherValue = otherView.get((String) entry.getKey());
                    if (value == null) {
                        if (otherValue != null) {
                            return false;
                        }
                    } else if (!value.equals(otherValue)) {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    /**
     * The typed getters return null both for a missing key and for a value of another class: after
     * putValue("n", 3), getInteger gives 3 but getDouble gives null.
     */
    @Override
    public Double getDouble(String key) {
        Object value = this.map.get(key);
        return value != null && value instanceof Double ? (Double) value : null;
    }

    @Override
    public Integer getInteger(String key) {
        Object value = this.map.get(key);
        return value != null && value instanceof Integer ? (Integer) value : null;
    }

    @Override
    public String getString(String key) {
        Object value = this.map.get(key);
        return value != null && value instanceof String ? (String) value : null;
    }

    @Override
    public NetworkView getChild(String key) {
        Object value = this.map.get(key);
        return value != null && value instanceof NetworkView ? (NetworkView) value : null;
    }

    @Override
    public Object get(String key) {
        return this.map.get(key);
    }

    /**
     * Returns the replaced value, or null when the key was absent or held null.
     */
    @Override
    public Object putValue(String key, Object value) {
        Object previous = this.map.get(key);
        this.map.put(key, value);
        return previous;
    }

    /**
     * This is the HashMap's own key view, so removing a key through it removes that entry from
     * this map.
     */
    @Override
    public Set<String> keySet() {
        return this.map.keySet();
    }

    @Override
    public int size() {
        return this.map.size();
    }

    @Override
    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public Object removeValue(String key) {
        return this.map.remove(key);
    }

    /**
     * saved turns true only after parsing succeeds; a read or JSON error propagates with saved
     * unchanged, and the reader is closed either way.
     */
    @Override
    public void loadFromFile(String path, boolean isAppLocal) throws IOException, JSONException {
        BufferedReader reader = FileUtils.openReader(path, isAppLocal);

        try {
            this.loadJson(new JSONObject(new JSONTokener(reader)));
            this.saved = true;
        } finally {
            FileUtils.closeQuietly(reader, "We couldn't close the properties file '" + FileUtils.resolveAppPath(path) + "'!");
        }

    }

    /**
     * Keys from the JSON overwrite matching entries, and other existing entries stay; an empty
     * object is skipped before JSONObject.getNames, which returns null for it.
     */
    @Override
    public void loadJson(JSONObject json) throws JSONException {
        if (json.length() != 0) {
            String[] names = JSONObject.getNames(json);
            int count = names.length;

            for(int i = 0; i < count; ++i) {
                String key = names[i];
                Object value = json.get(key);
                Object child;
                // Nested objects are converted recursively, so getChild can return them as
                // NetworkView.
                if (value instanceof JSONObject) {
                    child = new SettingsMap();
                    ((NetworkView) child).loadJson((JSONObject) value);
                    this.putValue(key, child);
                } else {
                    this.putValue(key, value);
                }
            }
        }

    }

    @Override
    public void writeToFile(String path, OnOffSwitch sorting) throws IOException {
        BufferedWriter writer = null;

        try {
            writer = FileUtils.openWriter(path, true, CompressionType.NO_COMPRESSION);
            this.writeTo(writer, sorting);
            this.saved = true;
        } finally {
            FileUtils.closeQuietly(writer, "We couldn't close the properties file in '" + FileUtils.resolveAppPath(path) + "'.");
        }

    }

    /**
     * Keys are sorted in natural String order when sorting is ON, otherwise they keep HashMap
     * iteration order.
     */
    @Override
    public void writeTo(BufferedWriter writer, OnOffSwitch sorting) throws IOException {
        ArrayList keys = new ArrayList(this.map.keySet());
        if (sorting == OnOffSwitch.ON) {
            Collections.sort(keys);
        }

        FileUtils.writeJsonObject(keys, this, writer, sorting);
    }

    @Override
    public boolean isSaved() {
        return saved;
    }

    /**
     * The id printed is the content-based hashCode, so two maps with equal entries print the same
     * id.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        builder.append(this.getClass().getSimpleName());
        builder.append(' ');
        builder.append(this.hashCode());
        builder.append(": ");
        if (this.map.isEmpty()) {
            builder.append("EMPTY}");
        } else {
            boolean needsSeparator = false;
            Iterator iterator = this.map.keySet().iterator();

            while(iterator.hasNext()) {
                String key = (String) iterator.next();
                if (needsSeparator) {
                    builder.append(", ");
                } else {
                    needsSeparator = true;
                }

                builder.append("key: ");
                builder.append(key);
                builder.append(" value: ");
                builder.append(this.map.get(key));
            }

            builder.append('}');
        }

        return builder.toString();
    }
}
