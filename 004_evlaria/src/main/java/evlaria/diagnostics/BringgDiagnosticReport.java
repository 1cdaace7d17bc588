/*
 * Holds one diagnostic run's summary: the last cellular connection and last location values, the
 * number of attempts, and the per-check results. Values are set once in the constructor, and the
 * list is stored as the reference passed in.
 */
package evlaria.diagnostics;

import java.util.List;

public class BringgDiagnosticReport {

    private long lastCellularConnectionAt;
    private long lastLocationAt;
    private int attempts;
    private List<DiagnoseResult> diagnoseResults;

    public BringgDiagnosticReport(long lastCellularConnectionAt, long lastLocationAt, int attempts, List<DiagnoseResult> diagnoseResultList) {

        this.lastCellularConnectionAt = lastCellularConnectionAt;
        this.lastLocationAt = lastLocationAt;
        this.attempts = attempts;
        diagnoseResults = diagnoseResultList;
    }

    public long getLastCellularConnectionAt() {
        return lastCellularConnectionAt;
    }

    public long getLastLocationAt() {
        return lastLocationAt;
    }

    public int getAttempts() {
        return attempts;
    }

    public List<DiagnoseResult> getDiagnoseResultList() {
        return diagnoseResults;
    }
}
