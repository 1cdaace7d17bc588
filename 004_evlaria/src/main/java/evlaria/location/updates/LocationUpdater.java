/*
 * Sends locations on: reports one location or a collection of report data, or batches one
 * location, each single location paired with a long-to-long map.
 */
package evlaria.location.updates;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import evlaria.models.LocationReportData;

import java.util.Collection;

public interface LocationUpdater {

    public void reportLocation(@NonNull Location location, @NonNull LongSparseArray<Long> batchItems);

    public void reportLocations(@NonNull Collection<LocationReportData> reportDataCollection);

    public void batchLocation(@NonNull Location location, @NonNull LongSparseArray<Long> batchItems);

}
