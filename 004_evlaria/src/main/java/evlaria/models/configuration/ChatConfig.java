package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Whether in-app messaging (chat) is on; read again on each configuration.
 */
public class ChatConfig {


    private boolean inAppMessagingEnabled;

    public void parse(@NonNull JSONObject configuration) {
        inAppMessagingEnabled = configuration.optBoolean("enable_in_app_messaging", false);
    }

    public boolean isInAppMessagingEnabled() {
        return inAppMessagingEnabled;
    }

}
