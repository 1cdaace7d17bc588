// Stand-in for the service platform's shared Gson instance.
package com.drarenor.app.json.gson;

import com.google.gson.Gson;

public class DWGsonProvider {

    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
