/*
 * Makes sure that an RSA key pair for the app's fixed alias exists in the Android key store, and
 * generates it on first use. The constructor loads the key store and then calls ensureKeyExists.
 * The key is made for encryption and decryption with PKCS1 padding, which matches the
 * RSA/ECB/PKCS1Padding transformation used by DBPasswordProvider and KeyStoreCipher.
 */
package evlaria.storage.db.encrypt;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class SecuredKeysProvider {

    public static final String TAG = "SecuredKeysProvider";
    public KeyStore keyStore;

    public SecuredKeysProvider(@NonNull Context context) throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, InvalidAlgorithmParameterException, NoSuchProviderException {
        this.keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android key store must be loaded before containsAlias, or the call throws
        // KeyStoreException.
        keyStore.load(null);
        ensureKeyExists(context);
    }

    public final void ensureKeyExists(@NonNull Context context) throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException {
        // When the alias already exists, nothing is generated, so the same key keeps decrypting
        // the password saved earlier. A new key pair would make that saved text unreadable.
        if (!keyStore.containsAlias("BringgKeyStorage")) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The certificate is valid from now until 99 years from now, with both dates taken
            // from the calendar at creation time.
            end.add(Calendar.YEAR, 99);
            AlgorithmParameterSpec spec;
            Date startT = start.getTime();
            Date endT = end.getTime();
            // Before API 23, only the older KeyPairGeneratorSpec is available. From API 23 on,
            // KeyGenParameterSpec must state the key's purposes and padding, or RSA encryption and
            // decryption with it are refused.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                //noinspection deprecation
                spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias("BringgKeyStorage")
                        .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(startT)
                        .setEndDate(endT)
                        .build();
            } else {
                spec = new KeyGenParameterSpec.Builder(
                        "BringgKeyStorage",
                        KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setCertificateSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                        .setCertificateNotAfter(endT)
                        .setCertificateNotBefore(startT)
                        .setCertificateSerialNumber(BigInteger.ONE)
                        .build();
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(spec);
            // Generating the pair stores it in the Android key store under the alias, so the
            // returned pair is not needed here.
            generator.generateKeyPair();
        }
    }
}
