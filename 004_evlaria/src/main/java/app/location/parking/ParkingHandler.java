/*
 * Handler on a given Looper that reaches its ParkingDetector through the wrapper base class and
 * forwards messages with what 1 to applyParkingEvent, casting obj to ParkingEventData.
 */
package app.location.parking;

import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import evlaria.location.parking_detection.ParkingDetector;
import evlaria.location.parking_detection.ParkingEventData;
import evlaria.util.WeakReferenceHandlerWrapper;

import java.util.concurrent.TimeUnit;

public class ParkingHandler extends WeakReferenceHandlerWrapper<ParkingDetector> {

    public static final long TWO_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(2);

    public ParkingHandler(@NonNull ParkingDetector instance, @NonNull Looper looper) {
        super(instance, looper);
    }


    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        ParkingDetector instance = getOuterInstance();
        // When getOuterInstance returns null the message is dropped; messages with any other what
        // value are ignored as well.
        if (instance == null) {
            return;
        }

        switch (msg.what) {
            case 1:
                instance.applyParkingEvent((ParkingEventData) msg.obj);
                break;
            default:
                break;
        }
    }
}
