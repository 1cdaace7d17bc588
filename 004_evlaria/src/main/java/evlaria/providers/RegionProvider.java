/*
 * Supplies the region as a string, declared as never null.
 */
package evlaria.providers;

import androidx.annotation.NonNull;

public interface RegionProvider {
    @NonNull
    String getRegion();
}
