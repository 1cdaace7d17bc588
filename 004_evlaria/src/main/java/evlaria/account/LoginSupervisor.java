/*
 * Exposes login, logout, token and saved-credential operations by delegating to UserAccount and
 * its key-value storage. Each login entry point first tells the credential listener that
 * credentials are cleared, then hands off to the matching UserAccount login. The merchant variants
 * can instead fail at once with INVALID_CREDENTIALS when the identifier is empty. The logged-in
 * state is derived only from whether an authentication token exists. Smart login keeps the email
 * in plain storage and the password encrypted through KeyStoreUtils, and the key names are shared
 * by the save and read paths.
 */
package evlaria.account;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.LiveData;

import evlaria.LoginActions;
import evlaria.connection.CredentialChangeListener;
import evlaria.connection.http.api.AuthenticationApi;
import evlaria.content.ResultCallback;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.models.BringgUser;
import evlaria.models.User;
import evlaria.providers.DeviceCountryProvider;
import evlaria.util.ext.StringExtensions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jetbrains.annotations.NotNull;

public class LoginSupervisor implements UserCredentials, LoginActions, LoginStateProvider, LoginApi {

    @NonNull
    public final UserAccount userAccount;
    @NonNull
    public final CredentialChangeListener credentialChangeListener;
    @NonNull public final DeviceCountryProvider deviceCountryProvider;

    public LoginSupervisor(@NonNull UserAccount userAccount,
                           @NonNull DeviceCountryProvider deviceCountryProvider,
                           @NonNull CredentialChangeListener credentialChangeListener) {
        this.userAccount = userAccount;
        this.credentialChangeListener = credentialChangeListener;
        this.deviceCountryProvider = deviceCountryProvider;
    }

    @Nullable
    public User getUserFromCache() {
        // Reads the user persisted by UserAccount rather than the in-memory current user.
        return userAccount.loadCurrentUser();
    }

    @Override
    public long getUserId() {
        // The in-memory user wins. Otherwise the id comes from the stored "userId" long, whose
        // value when absent depends on the storage.
        User currentUser = userAccount.currentUser;
        if (currentUser != null) {
            return currentUser.getId();
        }
        return userAccount.keyValueStorage.getLong("userId");
    }

    @Override
    public void refreshUser() {
        // Without a token nothing is fetched. The fetch result is only logged.
        if (!isLoggedIn()) return;
        userAccount.fetchUser(result -> BringgLog.info(LogTag.LOGIN, "refresh user data, result=" + result));
    }

    /**
     * Clears the in-memory user, the observed value and the stored id. postValue delivers null to
     * observers asynchronously, and the token is untouched, so isLoggedIn is unchanged.
     */
    public void clearUserId() {
        userAccount.currentUser = null;
        userAccount.userLiveData.postValue(null);
        userAccount.keyValueStorage.remove("userId");
    }

    @Override
    public boolean isLoggedIn() {
        // Login state depends only on a non-empty token, not on having a loaded user.
        return !TextUtils.isEmpty(getAuthenticationToken());
    }

    @Override
    public void loginWithQRCode(@NonNull String region, @NonNull String token, @NonNull String secret, @NonNull LoginCallback callback) {
        // Listeners are told credentials are cleared before the new login starts, whatever its
        // outcome.
        credentialChangeListener.onCredentialsCleared();
        userAccount.loginWithToken(region, token, secret, callback);
    }

    @Override
    public void loginWithOIDCToken(@NotNull String region, @NotNull String token, @NotNull LoginCallback callback) {
        credentialChangeListener.onCredentialsCleared();
        userAccount.loginWithOidcToken(region, token, callback);
    }

    @Override
    public void loginWithEmail(@NonNull String email, @NonNull String password, @NonNull LoginCallback callback) {
        credentialChangeListener.onCredentialsCleared();
        userAccount.loginWithEmailInRegion(email, password, callback);
    }

    @Override
    public void loginWithPhone(@NonNull String phoneNumber, @NonNull String verificationCode, @NonNull LoginCallback callback) {
        credentialChangeListener.onCredentialsCleared();
        // The country code is derived from the phone number itself.
        userAccount.loginWithPhoneInRegion(phoneNumber, verificationCode, deviceCountryProvider.getCountryCode(phoneNumber), callback);
    }

    @Override
    public void loginWithEmailAndMerchant(@NonNull String email, @NonNull String password, @NonNull LoginMerchant merchant, @NonNull LoginCallback callback) {
        credentialChangeListener.onCredentialsCleared();
        // When the email is empty, the callback fails synchronously with INVALID_CREDENTIALS, even
        // though the listener was already told credentials were cleared.
        if (StringExtensions.isNullOrEmpty(email)) {
            callback.onLoginFailed(LoginError.INVALID_CREDENTIALS);
        } else {
            userAccount.loginWithEmail(email, password, merchant, callback);
        }
    }

    @Override
    public void loginWithPhoneAndMerchant(@NonNull final String phoneNumber, @NonNull final String verificationCode, @NonNull LoginMerchant merchant,
                                          @NonNull LoginCallback callback) {
        credentialChangeListener.onCredentialsCleared();
        // The country code is computed before the empty check, so it is looked up even for an
        // empty number.
        String countryCode = deviceCountryProvider.getCountryCode(phoneNumber);
        if (StringExtensions.isNullOrEmpty(phoneNumber)) {
            callback.onLoginFailed(LoginError.INVALID_CREDENTIALS);
        } else {
            userAccount.loginWithPhone(phoneNumber, verificationCode, countryCode, merchant, callback);
        }
    }

    public void logout(@NonNull AuthenticationApi authenticationApi) {
        userAccount.logout(authenticationApi);
    }

    @Override
    public void logout() {
        // The account's own API manager serves as the authentication API for the default logout.
        logout(userAccount.apiManager);
    }

    @Override
    @Nullable
    public String getCredentials() {
        // Returns the credential id stored by UserAccount.
        return userAccount.getStoredCredentialId();
    }

    @Override
    @Nullable
    public String getAuthenticationToken() {
        return userAccount.getAuthenticationToken();
    }


    @Override
    public void requestConfirmation(@NonNull String phoneNumber, @NonNull final ResultCallback<PhoneVerificationCodeRequest> result) {
        userAccount.requestPhoneVerificationCode(phoneNumber, result);
    }

    @Override
    public void forgotPassword(@NonNull final String email, @NonNull final ResultCallback<ResetPasswordRequestCallback> result) {
        userAccount.requestPasswordReset(email, result);
    }

    /**
     * Saves the email, then creates an AES/CBC key and encrypts the password with it,
     * storing the encrypted password and its IV
     * (requires user auth + Timeout)
     */
    @Override
    @RequiresApi(api = 23)
    public boolean encryptAndStorePassword(@NonNull final String email, @NonNull final String keyAlias, @NonNull final String password, @NonNull final KeyStoreUtils.OnUserNotAuthenticatedCallback callback) throws BadPaddingException, UnsupportedEncodingException, IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        //Save the email
        userAccount.keyValueStorage.save("email_key", email);
        // The email is saved before encryption runs, so it stays stored even when encryption fails
        // or the user is not authenticated. The key names must match those in
        // getCredentialsWithFingerprint.
        return KeyStoreUtils.encryptAndStorePassword(keyAlias, password, "param_pd_key", "pd_eiv_key", userAccount.keyValueStorage, callback);
    }

    /**
     * decrypts a pre-saved encrypted password with the provided keyAlias.
     * (requires user auth + Timeout)
     *
     * @param keyAlias the pre-saved keyalias
     * @return the stored email and the decrypted password
     */
    @Override
    @NonNull
    @RequiresApi(api = 23)
    public Pair<String, String> getCredentialsWithFingerprint(@NonNull final String keyAlias, @NonNull final KeyStoreUtils.OnUserNotAuthenticatedCallback callback) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, DataNotEncryptedException, InvalidAlgorithmParameterException, NoSuchPaddingException, BadPaddingException, KeyStoreException, IllegalBlockSizeException {
        String storedEmail = userAccount.keyValueStorage.getString("email_key");
        // When the user is not authenticated, the callback fires and this returns null, so the
        // pair's password may be null. With no stored data, DataNotEncryptedException propagates.
        String decryptedPassword = KeyStoreUtils.decryptStoredPassword(keyAlias, "param_pd_key", "pd_eiv_key", userAccount.keyValueStorage, callback);
        return Pair.create(storedEmail, decryptedPassword);
    }

    public void restoreUserCredentials(@NonNull String region) {
        User user = getUserFromCache();
        // A null cached user passes a null token. The listener still gets the region and the
        // stored credential id.
        String authToken = user == null ? null : user.getAuthenticationToken();
        credentialChangeListener.onCredentialsUpdated(region, user, authToken, getCredentials());
    }

    @Override
    public boolean hasSmartLoginCredentials() {
        // True once any email has been saved, whether or not an encrypted password was stored.
        return !userAccount.keyValueStorage.getString("email_key").isEmpty();
    }

    public void onShiftEnded() {
        userAccount.onShiftEnded();
    }

    @Override
    public void refreshTokens(@NotNull String region, @NotNull String token, @NotNull String secret, @NotNull ResultCallback<TokensRefreshStage> result) {
        userAccount.refreshTokens(region, token, secret, result);
    }

    public void syncUserAccount() {
        // Unlike refreshUser above, no login check is made here before calling the account.
        userAccount.refreshUser();
    }

    @NonNull
    public LiveData<BringgUser> getUser() {
        // Returns the account's observable user, which clearUserId sets to null.
        return userAccount.getUser();
    }
}
