/*
 * Checks the crypto helpers by their visible effects. A key is stored through one KeyStorage and
 * read back through a new instance over the same file and store password, and SHADigester must
 * give the same digest for a byte array as for a stream, which it also copies to the output.
 */
package com.fenmeto.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.KeyGenerator;

import org.apache.commons.codec.binary.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keysAreStoredAndLoadedBack() throws Exception {
        // The keys subfolder is not created by the test, so the store is written under a parent
        // that does not exist yet.
        File file = new File(folder.getRoot(), "keys/store.jceks");
        KeyStorage storage = new KeyStorage(file, "storepass".toCharArray());
        Key key = KeyGenerator.getInstance("AES").generateKey();
        storage.storeKey(key, "advert", "keypass".toCharArray());

        // A second instance over the same file shows the key reached disk and is not just held in
        // memory.
        KeyStorage reopened = new KeyStorage(file, "storepass".toCharArray());
        assertTrue(reopened.keyExists("advert"));
        assertArrayEquals(key.getEncoded(), reopened.loadKey("advert", "keypass".toCharArray()).getEncoded());
        assertFalse(reopened.keyExists("missing"));
        // An unknown alias gives null from loadKey rather than an exception.
        assertNull(reopened.loadKey("missing", "keypass".toCharArray()));
    }

    @Test
    public void shaDigestOfKnownBytes() throws Exception {
        SHADigester digester = new SHADigester();
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hex.encodeHexString(digester.digest(abc)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // digestStream returns the digest and also copies every byte it reads to out, as the next
        // two asserts check.
        byte[] streamed = digester.digestStream(new ByteArrayInputStream(abc), out);
        assertArrayEquals(abc, out.toByteArray());
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hex.encodeHexString(streamed));
    }
}
