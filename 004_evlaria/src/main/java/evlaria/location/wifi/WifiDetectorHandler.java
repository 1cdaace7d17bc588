/*
 * Passes messages on the detector's background looper to the detector: learn-place requests go to
 * learnPlaceWifiNetworks and got-home requests go to detectGotHomeByWifi. msg.obj carries the
 * request type that matches the what code. The detector is reached through the wrapper's
 * outer-instance reference.
 */
package evlaria.location.wifi;

import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import evlaria.util.WeakReferenceHandlerWrapper;

import java.util.concurrent.TimeUnit;

public class WifiDetectorHandler extends WeakReferenceHandlerWrapper<WifiDetector> {
    protected static final int LEARN_PLACE_NETWORKS = 1;
    protected static final int DETECT_GOT_HOME_USING_WIFI = 2;

    public WifiDetectorHandler(@NonNull WifiDetector outerInstance, @NonNull Looper looper) {
        super(outerInstance, looper);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        super.handleMessage(msg);

        // When getOuterInstance yields null there is no detector to call, so the message is
        // ignored.
        WifiDetector detector = getOuterInstance(); if(detector == null) return;
        switch (msg.what) {
            case LEARN_PLACE_NETWORKS: {
                detector.learnPlaceWifiNetworks((LearnPlaceNetworksRequest) msg.obj);
                break;
            }

            case DETECT_GOT_HOME_USING_WIFI: {
                detector.detectGotHomeByWifi((DetectHomeByWifiRequest) msg.obj);
                break;
            }
        }
    }




    public void postLearnPlaceDelayed(@NonNull LearnPlaceNetworksRequest request) {
        // Learn retries wait a fixed 20 seconds, whatever the config says.
        final long delayInMs = TimeUnit.SECONDS.toMillis(20);
        final Message msg = obtainMessage(LEARN_PLACE_NETWORKS, request);
        sendMessageDelayed(msg, delayInMs);
    }

    @VisibleForTesting
    public void postDetectGotHomeByWifi(@NonNull DetectHomeByWifiRequest request) {
        final Message msg = obtainMessage(DETECT_GOT_HOME_USING_WIFI, request);
        sendMessage(msg);
    }
}
