/*
 * Static helpers for symmetric and RSA encryption, key and salt generation, hashing, HMAC, XOR
 * masking and hex/Base64 conversion. Symmetric calls go through the five-argument dencrypt, which
 * checks key and IV sizes for each known algorithm and then hands off to the seven-argument
 * overload with CBC and PKCS5Padding. Digest and MAC helpers return lowercase hex via byte2hex,
 * except md5(String), which builds uppercase hex itself. Most failures are logged or swallowed and
 * come back as null or an empty string rather than thrown, so callers must check results.
 */
package com.belribex.flutter_commons.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Ciphers {
    //加密算法
    public static final String ALGORITHM_AES = "AES";
    /**
     * These names are also the JCA algorithm names; the five-argument dencrypt compares the
     * caller's algorithm to them with equals, so any other string skips every size check.
     */
    public static final String ALGORITHM_3DES = "DESede";
    public static final String ALGORITHM_DES = "DES";

    private Ciphers() {
    }

    /**
     * 生成默认随机 Key
     *
     * @param algorithm: 指明加密算法类型
     */
    public static byte[] genRandomKey(String algorithm) {
        // Uses the provider's default key size for the algorithm; an unknown algorithm name is
        // logged and yields null instead of throwing.
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
            SecretKey key = keyGen.generateKey();
            return key.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Ciphers genRandomKey failed", e);
            return null;
        }
    }

    /**
     * 生成指定长度的随机 Key
     *
     * @param algorithm: 指明加密算法类型
     * @param keysize:   the keysize. This is an algorithm-specific metric,
     *                   such as modulus length, specified in number of bits.
     */
    public static byte[] genRandomKey(String algorithm, int keysize) {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
            // init throws the unchecked InvalidParameterException, which is not caught here, when
            // keysize does not suit the algorithm, e.g. 100 for AES; only an unknown algorithm
            // maps to null.
            keyGen.init(keysize);
            SecretKey key = keyGen.generateKey();
            return key.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Ciphers genRandomKey failed", e);
            return null;
        }
    }

    /**
     * 通过 SecureRandom 类生成安全随机密码串
     */
    public static String genPassword(int passwordLength) {
        // 62-character alphanumeric alphabet; each position is drawn independently and uniformly,
        // so a length of 0 gives an empty string and a negative length throws
        // NegativeArraySizeException.
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz"
                .toCharArray();
        Random random = new SecureRandom();
        char[] result = new char[passwordLength];
        for (int i = 0; i < passwordLength; i++) {
            // picks a random index out of character set > random character
            int randomCharIndex = random.nextInt(chars.length);
            result[i] = chars[randomCharIndex];
        }
        return new String(result);
    }

    /**
     * 生成随机盐
     */
    public static byte[] genSalt(int size) {
        SecureRandom sr = new SecureRandom();
        byte[] salt = new byte[size];
        // Fills all size bytes; size 0 returns an empty array, which genKey then rejects.
        sr.nextBytes(salt);
        return salt;
    }

    /**
     * 生成 PBKDF2 内容加密的 Key
     */
    public static byte[] genKey(String password, byte[] salt, int keyBitSize) {
        if (salt == null)
            throw new NullPointerException("the salt parameter must be non-null");

        if (salt.length == 0)
            throw new IllegalArgumentException("the salt parameter must not be empty");

        // The salt must be exactly keyBitSize / 8 bytes, e.g. a 16-byte salt for a 128-bit key;
        // anything else throws before any derivation.
        if (salt.length * 8 != keyBitSize)
            throw new IllegalArgumentException("the salt length should be the same as keyBitSize / 8");

        // A null password stays null; PBEKeySpec treats a null password as empty.
        char[] passwordChars = (password == null) ? null : password.toCharArray();

        // Fixed 1000 PBKDF2 iterations; changing this count changes every derived key, so data
        // sealed with earlier keys would no longer decrypt.
        PBEKeySpec keySpec = new PBEKeySpec(passwordChars, salt, 1000, keyBitSize);

        try {
            // Unknown algorithm or derivation errors are logged and return null.
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            return secretKey.getEncoded();
        } catch (Exception e) {
            Log.e(TAG, "Ciphers genKey failed", e);
            return null;
        }
    }

    /**
     * 对称加密方法
     */
    public static byte[] dencrypt(String algorithm, boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        // Per-algorithm checks run first so a wrong key or IV length fails with a clear
        // IllegalArgumentException instead of a logged null; a null key throws
        // NullPointerException here for the three known algorithms.
        if (ALGORITHM_AES.equals(algorithm)) {
            if (key.length != 16 && key.length != 24 && key.length != 32)
                throw new IllegalArgumentException("AES only supports 128/192/256 bit key.");
            // A null IV is replaced by a fixed 16-byte default, so decryption matches encryption
            // only if both sides pass null or the same IV.
            if (iv == null)
                iv = "0000000000000000".getBytes();
            else if (iv.length != 16)
                throw new IllegalArgumentException("AES IV must be 16 bytes long.");

        } else if (ALGORITHM_3DES.equals(algorithm)) {
            // Accepts two-key (16-byte) or three-key (24-byte) keys; the 8-byte block size is why
            // the IV must be 8 bytes.
            if (key.length != 16 && key.length != 24)
                throw new IllegalArgumentException("3DES only supports 128/192 bit key.");
            if (iv == null)
                iv = "00000000".getBytes();
            else if (iv.length != 8)
                throw new IllegalArgumentException("3DES IV must be 8 bytes long.");
        } else if (ALGORITHM_DES.equals(algorithm)) {
            if (key.length != 8)
                throw new IllegalArgumentException("DES only supports 64 bit key.");
            if (iv == null)
                iv = "00000000".getBytes();
            else if (iv.length != 8)
                throw new IllegalArgumentException("DES IV must be 8 bytes long.");
        }

        // This path always uses CBC with PKCS5Padding, so output is padded up to a whole block,
        // e.g. 20 bytes of AES input give 32 bytes out.
        return dencrypt(algorithm, "CBC", "PKCS5Padding", encrypt, key, iv, data);
    }

    /**
     * Builds the transformation string from its three parts, e.g. AES/CBC/PKCS5Padding, and
     * initialises the cipher for encryption or decryption.
     */
    public static byte[] dencrypt(String cipherType, String mode, String padding, boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        SecretKey secretKey = new SecretKeySpec(key, cipherType);

        String cipherTransform = cipherType + "/" + mode + "/" + padding;

        int cipherOp = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

        try {
            Cipher cipher = Cipher.getInstance(cipherTransform);

            // ECB takes no IV, so it is never passed in that mode; with a null IV in another mode
            // the provider picks parameters when encrypting, while decrypting fails in init and
            // returns null.
            if (iv == null || "ECB".equals(mode)) {
                cipher.init(cipherOp, secretKey);
            } else {
                AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
                cipher.init(cipherOp, secretKey, paramSpec);
            }

            // Any exception, such as a bad key, bad padding on decrypt or an unknown
            // transformation, is logged and turned into null.
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "Ciphers dencrypt failed", e);
            return null;
        }
    }

    /**
     * These three wrappers only fix the algorithm name; all size checks and the IV default come
     * from the five-argument dencrypt.
     */
    public static byte[] aes(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        return dencrypt(ALGORITHM_AES, encrypt, key, iv, data);
    }

    public static byte[] tripleDes(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        return dencrypt(ALGORITHM_3DES, encrypt, key, iv, data);
    }

    public static byte[] des(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        return dencrypt(ALGORITHM_DES, encrypt, key, iv, data);
    }


    /**
     * Masks data in place over its whole length; applying it twice with the same key restores the
     * original bytes.
     */
    public static void xor(byte[] keyData, byte[] data) {
        xor(keyData, data, 0, data.length);
    }

    /**
     * Repeats keyData cyclically, e.g. a 3-byte key over 5 data bytes uses key indices 0,1,2,0,1;
     * an empty key throws ArrayIndexOutOfBoundsException at the first byte when len > 0.
     */
    public static void xor(byte[] keyData, byte[] data, int off, int len) {
        int i = off;
        int j = 0;
        // Only indices off to off+len-1 change, and the key index starts at 0 for the first byte
        // of that range, not at off.
        while (i < off + len) {
            data[i] = (byte) (data[i] ^ keyData[j++]);
            if (j == keyData.length) {
                j = 0;
            }
            i++;
        }
    }

    /**
     * Returns 32 lowercase hex characters; an empty string means the algorithm was unavailable.
     */
    public static String md5(byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);
            return byte2hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Md5加密
     *
     * @param sourceStr 需要加密的数据
     * @return md5加密数据, 32位大写字符串
     */
    public static String md5(String sourceStr) {
        // Null or empty input returns an empty string, not the digest of empty input.
        if (TextUtils.isEmpty(sourceStr)) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Uses the default charset for the string's bytes; the uppercase result differs in
            // case from md5(byte[]) for the same bytes.
            byte[] bytes = md.digest(sourceStr.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                int bt = b & 0xff;
                String temp = Integer.toHexString(bt);
                // Pads single-digit bytes, e.g. 0x0a turns a into 0a, so the result is always 32
                // characters.
                if (temp.length() == 1) {
                    builder.append(0);
                }
                builder.append(temp);
            }
            return builder.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String md5(File file) {
        int c = -1;
        // Reads the file in 8 KB chunks so large files are not held in memory; a missing or
        // unreadable file yields an empty string.
        byte[] buffer = new byte[1024 * 8];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // Hashes only the c bytes actually read, so a short final chunk does not include stale
            // buffer contents.
            while ((c = in.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, c);
            }
            return byte2hex(messageDigest.digest());
        } catch (Exception e) {
            return "";
        } finally {
            // Closes the stream on every path; a close failure is ignored because the result is
            // already decided.
            if (in != null)
                try {
                    in.close();
                } catch (Exception e) {
                }
        }
    }

    /**
     * Returns 40 lowercase hex characters, or an empty string if SHA-1 is unavailable.
     */
    public static String sha1(byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(data);
            return byte2hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Returns 64 lowercase hex characters, or an empty string if SHA-256 is unavailable.
     */
    public static String sha256(byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(data);
            return byte2hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static String hmacSHA256(byte[] keyData, byte[] data) {
        // SecretKeySpec rejects a null or empty key with IllegalArgumentException outside the try,
        // so that case propagates instead of returning an empty string.
        SecretKeySpec signingKey = new SecretKeySpec(keyData, "HmacSHA256");
        Mac mac;
        try {
            mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);
            // The 32-byte MAC comes back as 64 lowercase hex characters; init or provider failures
            // are logged and give an empty string.
            return byte2hex(mac.doFinal(data));
        } catch (Exception e) {
            Log.e(TAG, "Ciphers hmacSHA256 failed", e);
            return "";
        }
    }

    public static String base64Encode(byte[] data) {
        // NO_WRAP gives a single line with no trailing newline; base64Decode uses the same flag so
        // the pair round-trips.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] base64Decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    public static String byte2hex(byte[] b) { // 一个字节的数， 转成16进制字符串
        // The capacity is only a starting size; each byte appends two characters, e.g. {0x0f,
        // 0xa0} gives 0fa0.
        StringBuilder sb = new StringBuilder(b.length);
        String tmp;
        for (byte bt : b) {
            // Masking with 0xFF stops sign extension, so a byte of -1 becomes ff rather than
            // ffffffff.
            tmp = Integer.toHexString(bt & 0xFF);
            if (tmp.length() < 2) {
                sb.append(0);
            }
            sb.append(tmp);
        }
        return sb.toString().toLowerCase();
    }

    /**
     * 16进制字符串转字节数组
     */
    public static byte[] hex2byte(String inputString) {
        // Each pair of characters becomes one byte and either case parses, e.g. A0 or a0 gives
        // -96; an odd length throws, and a non-hex pair makes parseInt throw
        // NumberFormatException.
        byte[] bytesTemp = inputString.getBytes();
        if ((bytesTemp.length % 2) != 0)
            throw new IllegalArgumentException("Length is not even.");

        byte[] result = new byte[bytesTemp.length / 2];
        for (int i = 0; i < bytesTemp.length; i += 2) {
            String tempString = new String(bytesTemp, i, 2);
            result[i / 2] = (byte) (Integer.parseInt(tempString, 16));
        }
        return result;
    }

    /**
     * Static final, so it is set during class initialisation, before any static method above runs.
     */
    private static final String TAG = Ciphers.class.getSimpleName();

    public static byte[] rsaEncrypt(byte[] data, byte[] keyData) {
        try {
            // Expects an X.509 SubjectPublicKeyInfo DER key; parse, padding or size errors are
            // logged and give null.
            final EncodedKeySpec keySpec = new X509EncodedKeySpec(keyData);
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            final RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(keySpec);
            // PKCS#1 v1.5 padding limits input to the key size in bytes minus 11, e.g. at most 245
            // bytes for a 2048-bit key; longer data makes doFinal throw, which yields null.
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "rsaEncrypt failed", e);
        }
        return null;
    }

    public static byte[] rsaDecrypt(byte[] data, byte[] keyData) {
        try {
            // Expects an unencrypted PKCS#8 DER private key, the pair of the public key given to
            // rsaEncrypt.
            final EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyData);
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            final RSAPrivateKey key = (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "rsaDecrypt failed", e);
        }
        return null;
    }
}
