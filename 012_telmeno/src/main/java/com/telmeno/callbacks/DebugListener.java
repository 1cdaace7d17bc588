package com.telmeno.callbacks;

import android.content.Context;

import com.telmeno.helpers.JsonHelper;
import com.telmeno.helpers.Logger;
import com.telmeno.helpers.StoragePaths;

/**
 * Reads the key's app.json on start; its optional "debug" flag switches the debug log lines on or
 * off.
 */
public class DebugListener {

    private final StoragePaths paths;

    public DebugListener(String apiKey, Context context) {
        this.paths = new StoragePaths(apiKey, context);
    }

    public boolean start() {
        return JsonHelper.parseAppFile(paths.getConfigPath(), this);
    }

    public void setDebugEnabled(boolean enabled) {
        Logger.setDebugEnabled(enabled);
    }
}
