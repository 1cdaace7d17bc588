package evlaria.models;

/**
 * Where the driver may report being home: a bit each.
 */
public enum ReportHomeOptions {
    SETTINGS(1),
    END_SHIFT(2);

    private final int flag;

    ReportHomeOptions(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }
}
