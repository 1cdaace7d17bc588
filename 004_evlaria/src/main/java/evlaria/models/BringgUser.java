package evlaria.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * The logged-in driver as the host app sees it.
 */
@Keep
public interface BringgUser {
    long getId();

    String getName();

    @NonNull
    String getPhone();

    @NonNull
    String getEmail();

    String getStatus();

    String getSubStatus();

    String getImageUrl();

    boolean isAdmin();

    boolean isBeta();

    boolean isDebug();
}
