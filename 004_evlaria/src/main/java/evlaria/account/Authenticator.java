/*
 * Declares login by email, password and region, or by QR code, each reporting its outcome through
 * a LoginCallback.
 */
package evlaria.account;

public interface Authenticator {
    void loginWithCredentials(String email, String password, String region, String deviceType, String pushToken, LoginCallback loginCallback);
    void loginWithQRCode(String qrCode, String deviceType, String pushToken, LoginCallback loginCallback);
}
