/*
 * Exercises the static helpers in Ciphers under the Robolectric runner, with no app host. It
 * covers expected digests and encodings, round trips through AES, 3DES and DES, the key and IV
 * length rules that throw IllegalArgumentException, deterministic key derivation from a password
 * and salt, RSA with JCA-generated keys, and in-place xor.
 */
package com.belribex.flutter_commons.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class CiphersTest {
    private static final byte[] DATA = "plain sample data".getBytes(StandardCharsets.UTF_8);

    @Test
    public void digestsAndEncodings() throws Exception {
        // The md5 overloads differ in letter case: byte[] and File give lowercase hex, while
        // String gives uppercase.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Ciphers.md5(new byte[0]));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Ciphers.md5("abc"));
        File file = File.createTempFile("md5", ".bin");
        Files.write(file.toPath(), "abc".getBytes());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Ciphers.md5(file));
        // A file that can't be read gives an empty string rather than an exception.
        assertEquals("", Ciphers.md5(new File("/no/such/file")));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Ciphers.sha1("abc".getBytes()));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Ciphers.sha256("abc".getBytes()));
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                Ciphers.hmacSHA256("key".getBytes(), "The quick brown fox jumps over the lazy dog".getBytes()));
        assertArrayEquals(DATA, Ciphers.hex2byte(Ciphers.byte2hex(DATA)));
        // Hex input of odd length (three characters here) can't form whole bytes, so it is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> Ciphers.hex2byte("abc"));
        assertArrayEquals(DATA, Ciphers.base64Decode(Ciphers.base64Encode(DATA)));
    }

    @Test
    public void symmetricRoundTripsAndKeyRules() {
        byte[] aesKey = Ciphers.genRandomKey(Ciphers.ALGORITHM_AES, 128);
        // A null IV is accepted for AES, and the sealed bytes must differ from the plain text.
        byte[] sealed = Ciphers.aes(true, aesKey, null, DATA);
        assertNotEquals(new String(DATA), new String(sealed));
        assertArrayEquals(DATA, Ciphers.aes(false, aesKey, null, sealed));
        byte[] desKey = Ciphers.genRandomKey(Ciphers.ALGORITHM_3DES);
        // One 8-byte IV serves both 3DES and single DES; the rejections below show 8 bytes is the
        // accepted IV length for DES.
        byte[] iv = Ciphers.genSalt(8);
        assertArrayEquals(DATA, Ciphers.tripleDes(false, desKey, iv, Ciphers.tripleDes(true, desKey, iv, DATA)));
        byte[] singleDesKey = Ciphers.genSalt(8);
        assertArrayEquals(DATA, Ciphers.des(false, singleDesKey, iv, Ciphers.des(true, singleDesKey, iv, DATA)));

        // Length rules: a 15-byte AES key, an 8-byte AES IV, an 8-byte 3DES key and a 16-byte DES
        // IV are all rejected before any encryption.
        assertThrows(IllegalArgumentException.class, () -> Ciphers.aes(true, new byte[15], null, DATA));
        assertThrows(IllegalArgumentException.class, () -> Ciphers.aes(true, aesKey, new byte[8], DATA));
        assertThrows(IllegalArgumentException.class, () -> Ciphers.tripleDes(true, new byte[8], null, DATA));
        assertThrows(IllegalArgumentException.class, () -> Ciphers.des(true, singleDesKey, new byte[16], DATA));
    }

    @Test
    public void keysSaltsPasswordsRsaAndXor() throws Exception {
        byte[] salt = Ciphers.genSalt(16);
        // 128 bits gives 16 bytes, and equal password, salt and length give equal keys, so the
        // derivation has no random part.
        assertEquals(16, Ciphers.genKey("secret", salt, 128).length);
        assertArrayEquals(Ciphers.genKey("secret", salt, 128), Ciphers.genKey("secret", salt, 128));
        // 256 bits is refused, an empty salt with zero bits is refused, and a null salt throws
        // NullPointerException rather than IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Ciphers.genKey("secret", salt, 256));
        assertThrows(IllegalArgumentException.class, () -> Ciphers.genKey("secret", new byte[0], 0));
        assertThrows(NullPointerException.class, () -> Ciphers.genKey("secret", null, 128));
        assertEquals(12, Ciphers.genPassword(12).length());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // rsaEncrypt takes the public key in its standard encoded form and rsaDecrypt the private
        // key in its encoded form; the 17 bytes of data fit well within one 1024-bit RSA block.
        byte[] sealed = Ciphers.rsaEncrypt(DATA, pair.getPublic().getEncoded());
        assertArrayEquals(DATA, Ciphers.rsaDecrypt(sealed, pair.getPrivate().getEncoded()));

        byte[] data = DATA.clone();
        // xor changes the array in place and repeats the two-byte key across it, so applying the
        // same key twice restores the data.
        Ciphers.xor(new byte[]{7, 1}, data);
        Ciphers.xor(new byte[]{7, 1}, data);
        assertArrayEquals(DATA, data);
        byte[] part = {1, 1, 1, 1};
        // Offset 2 with length 2 leaves the first two bytes alone; the last two become 1 ^ 3 = 2.
        Ciphers.xor(new byte[]{3}, part, 2, 2);
        assertArrayEquals(new byte[]{1, 1, 2, 2}, part);
    }
}
