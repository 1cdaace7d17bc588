package evlaria.account;

/**
 * Thrown when attempting to read a password, but there is no password saved.
 */
public class DataNotEncryptedException extends Exception {
}
