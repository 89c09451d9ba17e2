package com.ralretia.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Wraps Android Keystore AES-256-GCM operations so secrets can be stored
 * encrypted-at-rest using a Keystore-managed key.
 */
public class KeystoreHelper {
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "umbra_securestore_key";
    private static final int GCM_IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;

    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        // AndroidKeyStore must be loaded, with a null parameter, before aliases can be queried.
        ks.load(null);

        // The alias is reused so blobs from earlier runs still decrypt. If the key is removed,
        // older blobs can no longer be read.
        if (ks.containsAlias(KEY_ALIAS)) {
            return (SecretKey) ks.getKey(KEY_ALIAS, null);
        }

        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        kg.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return kg.generateKey();
    }

    /**
     * Encrypt plaintext with AES-256-GCM using an Android Keystore-managed key.
     * Returns IV || ciphertext (IV is the first 12 bytes).
     */
    public static byte[] encrypt(byte[] plaintext) {
        try {
            SecretKey key = getOrCreateKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the Keystore picks a random one. It must be read from the
            // cipher after init, since decrypt needs it.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] ciphertext = cipher.doFinal(plaintext);

            // Layout is a 12-byte IV, then ciphertext with a 16-byte tag: a 5-byte plaintext gives
            // 12 + 5 + 16 = 33 bytes.
            byte[] out = new byte[iv.length + ciphertext.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ciphertext, 0, out, iv.length, ciphertext.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypt blob that is IV || ciphertext as returned by {@link #encrypt}.
     */
    public static byte[] decrypt(byte[] blob) {
        try {
            // Null input, or a blob with no bytes past the IV, returns null. A wrong key or
            // altered data also ends in null via the catch.
            if (blob == null || blob.length <= GCM_IV_BYTES) return null;

            SecretKey key = getOrCreateKey();
            byte[] iv = new byte[GCM_IV_BYTES];
            System.arraycopy(blob, 0, iv, 0, GCM_IV_BYTES);

            byte[] ciphertext = new byte[blob.length - GCM_IV_BYTES];
            System.arraycopy(blob, GCM_IV_BYTES, ciphertext, 0, ciphertext.length);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            return cipher.doFinal(ciphertext);
        } catch (Exception e) {
            return null;
        }
    }
}
