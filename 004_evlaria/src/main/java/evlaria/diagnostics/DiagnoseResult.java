/*
 * Outcome of one diagnostic check: its action code, whether it passed, and a time value.
 */
package evlaria.diagnostics;

public class DiagnoseResult {

    public int action;
    private boolean success;
    public long time;

    public DiagnoseResult(int action, boolean success, long time) {
        this.action = action;
        this.success = success;
        this.time = time;
    }

    public boolean isSuccess() {
        return success;
    }

}
