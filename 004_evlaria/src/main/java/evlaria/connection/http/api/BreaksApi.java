package evlaria.connection.http.api;

/**
 * The start and end of the driver's breaks.
 */
public interface BreaksApi {
    void startBreak(long breakId, double lat, double lng, long time, int type);

    void endBreak(long breakId, double lat, double lng, long time, int type);
}
