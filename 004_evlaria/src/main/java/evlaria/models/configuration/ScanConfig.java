/*
 * Holds the three scan-matching settings, read once from a JSON object. Each falls back to off or
 * zero when the object or its key is missing. Callers read them through the ScanConfiguration
 * getters.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How scanned codes are matched to inventory.
 */
public class ScanConfig implements ScanConfiguration {
    private final boolean allowCaseInsensitiveScan;
    private final boolean allowPartialScanCode;
    private final int minRequiredScanCodeLength;

    public ScanConfig() {
        this(null);
    }

    public ScanConfig(@Nullable JSONObject json) {
        // A null object and a missing key give the same default, so the no-argument constructor is
        // the same as an empty configuration.
        allowCaseInsensitiveScan = json != null ? json.optBoolean("allow_case_insensitive_scan", false) : false;
        allowPartialScanCode = json != null ? json.optBoolean("allow_partial_scan_code", false) : false;
        minRequiredScanCodeLength = json != null ? json.optInt("min_required_scan_code_length", 0) : 0;
    }

    public boolean isAllowCaseInsensitiveScan() {
        return allowCaseInsensitiveScan;
    }

    public boolean isAllowPartialScanCode() {
        return allowPartialScanCode;
    }

    public int getMinRequiredScanCodeLength() {
        return minRequiredScanCodeLength;
    }

}
