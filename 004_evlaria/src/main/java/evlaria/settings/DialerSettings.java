package evlaria.settings;

/**
 * How phone numbers are handed to the dialer.
 */
public interface DialerSettings {
    /** Whether pauses and waits (",", ";") in a number are replaced before dialling. */
    boolean getReplacePunctuationsToCharacters();
}
