/*
 * Keys live only in a static in-memory map, so unlike Android's keystore, which keeps keys across
 * app restarts, they are lost when the process ends.
 */
package com.ralretia.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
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
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the phone's hardware keystore: a JCA provider named "AndroidKeyStore" serving the
 * KeyStore and the AES KeyGenerator that KeystoreHelper uses. Keys are real random AES keys, kept
 * in memory under their alias for as long as the process lives.
 */
public final class KeystoreStub extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public KeystoreStub() {
        super("AndroidKeyStore", "1.0", "Stand-in for the phone's hardware keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Puts this sandbox's provider in place of any earlier one. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeystoreStub());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) {
            spec = (KeyGenParameterSpec) params;
            if (r != null) random = r;
        }

        @Override protected void engineInit(SecureRandom r) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override protected void engineInit(int keySize, SecureRandom r) {
            engineInit(r);
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Always null here, while Android's keystore returns the date the entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        /**
         * Every form of key import throws here, and setEntry with a secret key reaches this method
         * too, whereas Android's keystore can import keys given a KeyProtection.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String a, Certificate c) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineStore(OutputStream out, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
