/*
 * Collects what happened to a got-home end-run dialog and turns it into a Gson JSON report.
 * Callers record events through the report methods, which write the current time or a given time
 * into mutable fields. They then call setTimeBeingSent and toJson, which derives a single flow
 * type from which timestamps are nonzero. Coordinates are fixed at construction and default to 0
 * when no location is given.
 */
package evlaria.connection.http.api;

import android.location.Location;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import evlaria.location.wifi.WifiDetectionResult;

public class GotHomeReportModel {

    public final double latitude;
    public final double longitude;
    /**
     * A timestamp of zero means the event did not happen; toJson relies on this to pick the flow
     * type.
     */
    public long displayedDialogAt;
    public long userClickedAt;
    public long dismissedOnLeftHomeAt;
    public long reportSentAt;
    public boolean endRun = false;
    public boolean didNotDisplayBecauseNoTasks = false;

    @Nullable public WifiDetectionResult wifiDetectionResult;

    public GotHomeReportModel(@Nullable Location location) {
        // A null location yields coordinates 0,0, and the report sends them as they are.
        this.latitude = location == null ? 0 : location.getLatitude();
        this.longitude = location == null ? 0 : location.getLongitude();
    }

    public void setWifiDetectionResult(@Nullable WifiDetectionResult wifiDetectionResult) {
        this.wifiDetectionResult = wifiDetectionResult;
    }

    public void reportDidNotDisplayDialogBecauseThereAreNoTasks() {
        this.didNotDisplayBecauseNoTasks = true;
    }

    public void reportDisplayedDialog(long timeDisplayed) {
        this.displayedDialogAt = timeDisplayed;
    }

    public void reportDismissedOnLeftHome() {
        this.dismissedOnLeftHomeAt = System.currentTimeMillis();
    }

    public void reportUserClickedEndRun() {
        this.userClickedAt = System.currentTimeMillis();
        this.endRun = true;
    }

    /**
     * Setting endRun back to false means the most recent click wins if end was clicked earlier.
     */
    public void reportUserClickedKeepRun() {
        this.userClickedAt = System.currentTimeMillis();
        this.endRun = false;
    }

    public void setTimeBeingSent() {
        this.reportSentAt = System.currentTimeMillis();
    }

    public JsonObject toJson() {
        JsonObject data = new JsonObject();
        data.addProperty("end_run", endRun);
        data.addProperty("report_sent_at", reportSentAt);
        data.addProperty("showed_dialog_at", displayedDialogAt);
        data.addProperty("user_clicked_at", userClickedAt);
        data.addProperty("auto_dismissed_at", dismissedOnLeftHomeAt);

        // A click takes precedence over auto-dismiss, which takes precedence over the
        // not-displayed cases. For example, userClickedAt=1700 with endRun false gives
        // CLICKED_DO_NOT_END_RUN (3) even if dismissedOnLeftHomeAt is set. A dialog that was
        // displayed but neither clicked nor dismissed falls through to UNKNOWN (5).
        EndRunFlowType endRunFlowType;
        if (userClickedAt != 0) {
            // user clicked
            if (endRun) {
                endRunFlowType = EndRunFlowType.CLICKED_END_RUN;
            } else {
                endRunFlowType = EndRunFlowType.CLICKED_DO_NOT_END_RUN;
            }
        } else if (dismissedOnLeftHomeAt != 0) {
            // user did not click, the dialog was dismissed on leaving home
            endRunFlowType = EndRunFlowType.DISMISSED_AT_LEFT_HOME;
        } else if (displayedDialogAt == 0) {
            // the dialog was not displayed
            if (didNotDisplayBecauseNoTasks) {
                endRunFlowType = EndRunFlowType.NOT_DISPLAYED_BECAUSE_THERE_ARE_NO_TASKS;
            } else {
                endRunFlowType = EndRunFlowType.NOT_DISPLAYED;
            }
        } else {
            endRunFlowType = EndRunFlowType.UNKNOWN;
        }
        data.addProperty("end_run_flow_type", endRunFlowType.getValue());

        // location
        data.addProperty("lat", latitude);
        data.addProperty("lng", longitude);

        if (wifiDetectionResult != null) {
            // The wifi result is embedded as a JSON string, not as a nested object.
            data.addProperty("wifi_detection_result", wifiDetectionResult.toJson().toString());
        }

        return data;
    }

    /**
     * The int values, not the ordinals, are what end_run_flow_type carries. Reordering constants
     * keeps the report unchanged, but editing a value alters it.
     */
    public enum EndRunFlowType {
        NOT_DISPLAYED(0),
        NOT_DISPLAYED_BECAUSE_THERE_ARE_NO_TASKS(1),
        CLICKED_END_RUN(2),
        CLICKED_DO_NOT_END_RUN(3),
        DISMISSED_AT_LEFT_HOME(4),
        UNKNOWN(5);

        private final int value;

        EndRunFlowType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
