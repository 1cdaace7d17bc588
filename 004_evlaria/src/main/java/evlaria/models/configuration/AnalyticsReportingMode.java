package evlaria.models.configuration;

/**
 * Which analytics reports of the smart alerts are sent: a bit per report type.
 */
public class AnalyticsReportingMode {
    /** The report types, a bit each. */
    public interface ReportType {
        int GLOBAL_AGGREGATION = 1;
        int BY_EVENT_TYPE = 2;
        int BY_MERCHANT = 4;
        int BY_TEAM = 8;
        int DEFAULT = GLOBAL_AGGREGATION;
    }

    private final int flags;

    public AnalyticsReportingMode(int flags) {
        this.flags = flags;
    }

    public boolean reportingEnabled() {
        return flags != 0;
    }

    public boolean shouldReport(int reportType) {
        return (flags & reportType) != 0;
    }
}
