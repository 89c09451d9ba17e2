/*
 * Checks that KeystoreHelper round-trips bytes through the KeystoreStub provider and returns null,
 * not an exception, for bad input.
 */
package com.ralretia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralretia.stubs.KeystoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeystoreHelperTest {
    private final byte[] secret = "token".getBytes();

    @Before
    public void installKeystore() {
        KeystoreStub.install();
    }

    @Test
    public void encryptsAndDecryptsUnderOneAlias() {
        byte[] first = KeystoreHelper.encrypt(secret);
        // A 5-byte secret gives 12 + 5 + 16 = 33 bytes, so encrypt adds 28 bytes.
        assertEquals(12 + 5 + 16, first.length);
        assertArrayEquals(secret, KeystoreHelper.decrypt(first));
        assertArrayEquals(secret, KeystoreHelper.decrypt(KeystoreHelper.encrypt(secret)));
        // The first blob still decrypts after a second encrypt, so the key under the alias is
        // reused.
        assertArrayEquals(secret, KeystoreHelper.decrypt(first));
    }

    @Test
    public void badInputDecryptsToNull() {
        assertNull(KeystoreHelper.decrypt(null));
        assertNull(KeystoreHelper.decrypt(new byte[12]));
        byte[] tampered = KeystoreHelper.encrypt(secret);
        // One flipped bit inside the 33-byte blob makes decrypt return null.
        tampered[20] ^= 1;
        assertNull(KeystoreHelper.decrypt(tampered));
    }
}
