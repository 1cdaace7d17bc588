/*
 * Exposes how many seconds have passed since the last location report.
 */
package evlaria.location.locationreport;

public interface LocationReportInfo {
    long getSecondsSinceLastLocationReport();
}
