package evlaria.settings;

/**
 * How customer phone numbers are dialed.
 */
public interface DialerSettings {
    /** Commas and semicolons of a number become the dialer's pause (P) and wait (W). */
    boolean getReplacePunctuationsToCharacters();
}
