/*
 * Lazily created singleton over one private SharedPreferences file that stores plain strings and
 * token/status pairs encoded as a JSON object. getInstance sets the static preferences and editor
 * on its first call, so the instance methods depend on it having run. Later calls ignore their
 * context. Every write commits synchronously through the one shared editor.
 */
package app.state;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class PreferenceStore {
  public static SharedPreferences preferences;
  public static SharedPreferences.Editor editor;
  public static PreferenceStore instance;
  public static Object lock = new Object();

  public final String getValue(String key) {
    return preferences.getString(key, null);
  }

  public final void putValue(String key, String value) {
    editor.putString(key, value);
    editor.commit();
  }

  public final void putTokenStatus(String key, String token, String status) {
    JSONObject tokenStatus = new JSONObject();
    String json = null;
    try {
      tokenStatus.put("token", token);
      tokenStatus.put("status", status);
      json = tokenStatus.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // If building the JSON fails, json stays null and null is written under the key.
    editor.putString(key, json);
    editor.commit();
  }

  public static PreferenceStore getInstance(Context context) {
    PreferenceStore preferenceStore;
    synchronized (lock) {
      if (instance == null) {
        instance = new PreferenceStore();
        preferences = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
        editor = preferences.edit();
      }
      preferenceStore = instance;
    }
    return preferenceStore;
  }
}
