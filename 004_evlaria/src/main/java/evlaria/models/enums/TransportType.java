package evlaria.models.enums;

/**
 * How the user moves, as reported to the server.
 */
public enum TransportType {
    UNKNOWN,
    WALKING,
    BICYCLE,
    DRIVING
}
