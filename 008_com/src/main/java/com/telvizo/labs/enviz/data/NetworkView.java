/*
 * Key/value store keyed by strings, with typed getters for doubles, integers and strings, nested
 * child views, put, remove, copies and key listing. It can load from a JSON object or file and
 * write to a file or writer, where an OnOffSwitch sets sorting.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.OnOffSwitch;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public interface NetworkView {

    public Double getDouble (String key);

    public Integer getInteger (String key);

    public String getString (String key);

    public NetworkView getChild (String key);

    public Object get (String key);

    public Object putValue (String key, Object value);

    public Object removeValue (String key);

    @Override public boolean equals (Object other);

    public NetworkView copyObject ();

    public Set<String> keySet ();

    public int size ();

    public boolean isEmpty ();

    public void writeToFile (String path, OnOffSwitch sorting) throws IOException;

    public void writeTo (BufferedWriter writer, OnOffSwitch sorting) throws IOException;

    public void loadFromFile (final String path, final boolean isAppLocal) throws IOException, JSONException;

    public void loadJson (final JSONObject json) throws JSONException;

    /** Whether these settings were read from, or written to, their file. */
    public boolean isSaved ();
}
