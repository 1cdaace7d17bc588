/*
 * Both password operations need Android API level 23 or later, as their @RequiresApi marks say.
 * Each throws checked key store and cipher exceptions that callers must handle. Both also take a
 * KeyStoreUtils.OnUserNotAuthenticatedCallback.
 */
package evlaria.account;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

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

/**
 * What the driver can do with the stored credentials: refresh the user, and keep the password for
 * a fingerprint login.
 */
public interface CredentialsActionsProvider {
    void refreshUser();

    boolean hasSmartLoginCredentials();

    /**
     * keyAlias names the key the password is encrypted under; getCredentialsWithFingerprint takes
     * an alias to read it back.
     */
    @RequiresApi(api = 23)
    boolean encryptAndStorePassword(@NonNull String email, @NonNull String keyAlias, @NonNull String password,
                                    @NonNull KeyStoreUtils.OnUserNotAuthenticatedCallback callback)
            throws BadPaddingException, UnsupportedEncodingException, IllegalBlockSizeException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException;

    @NonNull
    @RequiresApi(api = 23)
    Pair<String, String> getCredentialsWithFingerprint(@NonNull String keyAlias, @NonNull KeyStoreUtils.OnUserNotAuthenticatedCallback callback)
            throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException,
            DataNotEncryptedException, InvalidAlgorithmParameterException, NoSuchPaddingException, BadPaddingException,
            KeyStoreException, IllegalBlockSizeException;
}
