/*
 * Bundles the key-value storage with an activity detection requester built from the given context,
 * user provider and config provider, so callers reach both through one object; the requester is
 * created once, in the constructor, and is never replaced.
 */
package activity;

import android.content.Context;

import androidx.annotation.NonNull;

import evlaria.location.activityDetection.ActivityDetectionConfigProvider;
import evlaria.location.activityDetection.UserProvider;
import evlaria.storage.kvs.KeyValueStorage;

public class ActivityDetectionComponent {

    @NonNull
    public final ActivityDetectionRequester requester;
    @NonNull
    public final KeyValueStorage storage;

    public ActivityDetectionComponent(@NonNull Context context,
                                      @NonNull KeyValueStorage storage,
                                      @NonNull UserProvider userProvider,
                                      @NonNull ActivityDetectionConfigProvider configProvider) {
        this.storage = storage;
        requester = new ActivityDetectionRequester(context, userProvider, configProvider);
    }
}
