package evlaria.account;

/**
 * Logs the driver out (ending the shift first when one is on).
 */
public interface LogoutApi {
    void logout();
}
