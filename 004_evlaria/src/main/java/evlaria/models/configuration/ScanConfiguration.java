package evlaria.models.configuration;

/**
 * How scanned codes are matched to inventory.
 */
public interface ScanConfiguration {
    boolean isAllowCaseInsensitiveScan();

    boolean isAllowPartialScanCode();

    int getMinRequiredScanCodeLength();
}
