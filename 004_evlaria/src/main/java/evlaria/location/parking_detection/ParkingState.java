/*
 * Three parking states, each with a fixed integer id; UNKNOWN is -1.
 */
package evlaria.location.parking_detection;

public enum ParkingState {
    UNKNOWN(-1),
    NOT_PARKING(1),
    PARKING(2);

    private final int id;

    ParkingState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
