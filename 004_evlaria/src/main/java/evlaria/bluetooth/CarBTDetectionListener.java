package evlaria.bluetooth;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/** Offered the paired audio devices that could be the car; the choice goes to the selection listener. */
public interface CarBTDetectionListener {
    void onDetectionListReady(@NonNull ArrayList<BluetoothDeviceProfileData> devices,
                              @NonNull CarBTUserSelectionListener selectionListener);
}
