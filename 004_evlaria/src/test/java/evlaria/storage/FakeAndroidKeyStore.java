/*
 * Registers a JCA provider named "AndroidKeyStore" that supplies a KeyStore and an RSA
 * KeyPairGenerator, both backed by the static PAIRS map. Generator takes its alias from a
 * KeyGenParameterSpec, creates a 2048-bit RSA pair with the JDK's SunRsaSign provider and files it
 * under that alias. Store reads the same map: it returns the private key by alias and wraps the
 * public key in a Cert, and it can list and delete aliases. Writing entries through Store throws.
 * install must run before any code asks for "AndroidKeyStore", and it also empties the map so each
 * test starts with no keys.
 */
package evlaria.storage;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The device key store for tests: RSA pairs made by "AndroidKeyStore" are kept in memory under
 * their alias (the host has no Android key store).
 */
public final class FakeAndroidKeyStore extends Provider {
    /**
     * Maps each alias to its pair and is shared by every Generator and Store instance and by all
     * tests in the JVM, which is why install clears it.
     */
    static final Map<String, KeyPair> PAIRS = new HashMap<>();

    private FakeAndroidKeyStore() {
        // This name must match the provider name callers pass to KeyStore.getInstance and
        // KeyPairGenerator.getInstance.
        super("AndroidKeyStore", 1.0, "in-memory key store for tests");
        // Each entry maps a JCA "Type.Algorithm" to a class name that the framework instantiates
        // by reflection, so the nested classes must stay public, static and constructible with no
        // arguments.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static void install() {
        // The provider is registered once per JVM. Later calls reuse it but still clear PAIRS.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new FakeAndroidKeyStore());
        PAIRS.clear();
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        /**
         * Stays null unless the spec-based initialize has run.
         */
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only a KeyGenParameterSpec carries an alias, so any other spec is rejected.
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("needs KeyGenParameterSpec");
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The key size in the spec is not read, so every pair is 2048-bit RSA made by the
                // JDK provider.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(2048);
                KeyPair pair = rsa.generateKeyPair();
                // Generating again under the same alias replaces the earlier pair.
                PAIRS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                // generateKeyPair cannot declare checked exceptions, so provider lookup failures
                // are wrapped.
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = PAIRS.get(alias);
            // The password is ignored. An unknown alias gives null, and a known one gives only the
            // private half.
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = PAIRS.get(alias);
            // Each call builds a new Cert around the stored public key, which callers reach
            // through getCertificate(alias).getPublicKey().
            return pair == null ? null : new Cert(pair.getPublic());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return PAIRS.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(PAIRS.keySet());
        }

        @Override
        public int engineSize() {
            return PAIRS.size();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineDeleteEntry(String alias) {
            PAIRS.remove(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return PAIRS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Every entry is a key entry, never a bare certificate.
            return false;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate cert = engineGetCertificate(alias);
            // The chain is either null or just the single Cert.
            return cert == null ? null : new Certificate[]{cert};
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // No creation time is recorded, so the current time is reported.
            return new Date();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Entries can only come from Generator; none of the set methods accepts them.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }
    }

    static final class Cert extends Certificate {
        private final PublicKey key;

        Cert(PublicKey key) {
            // The type reports "X.509", but getEncoded gives only the public key's encoding.
            super("X.509");
            this.key = key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "test certificate";
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }
}
