// Host side, not product code: a stand-in "AndroidKeyStore" JCA provider, since Robolectric has
// none. Keys live in memory by alias for the life of the process: AES keys from KeyGenerator and EC
// key pairs from KeyPairGenerator, both taking a KeyGenParameterSpec, as a device's keystore does.
package ru.zalnerio.android;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Backs the provider with one shared map from alias to key or key pair. Unlike the device
 * keystore, generated keys are ordinary software keys whose material can be exported, and the spec
 * is read only for its alias and the EC curve.
 */
public final class HostKeyStore extends Provider {
    static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

    HostKeyStore() {
        super("AndroidKeyStore", "1.0", "Host stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
        put("KeyPairGenerator.EC", Ec.class.getName());
    }

    static void register() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new HostKeyStore());
    }

    static final class PublicCertificate extends Certificate {
        private final PublicKey key;

        PublicCertificate(PublicKey key) { super("X.509"); this.key = key; }

        /**
         * Gives the bare public key encoding rather than a DER certificate, and both verify
         * methods accept any key, unlike the real self-signed certificate of a device keystore.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String provider) { }
        @Override public String toString() { return "stand-in certificate for " + key.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object entry = KEYS.get(alias);
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object entry = KEYS.get(alias);
            return entry instanceof KeyPair ? new PublicCertificate(((KeyPair) entry).getPublic()) : null;
        }
        /**
         * Reports the time of this call, not when the key was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Aes extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected SecretKey engineGenerateKey() {
            try {
                javax.crypto.KeyGenerator generator = javax.crypto.KeyGenerator.getInstance("AES", "SunJCE");
                // Always 256 bits, whatever key size the spec names.
                generator.init(256);
                SecretKey key = generator.generateKey();
                KEYS.put(alias, key);
                return key;
            } catch (Exception error) { throw new IllegalStateException(error); }
        }
    }

    public static final class Ec extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve;

        @Override public void initialize(int keysize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            curve = ((KeyGenParameterSpec) params).getAlgorithmParameterSpec();
        }
        @Override public KeyPair generateKeyPair() {
            try {
                java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC");
                // A spec without its own parameter spec fails here, where a device keystore falls
                // back to its default curve.
                generator.initialize(curve);
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception error) { throw new IllegalStateException(error); }
        }
    }
}
