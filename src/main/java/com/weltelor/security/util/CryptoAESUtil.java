/*
 * Static AES encryption and decryption over raw bytes and over Base64 strings, choosing key
 * handling, provider and IV use from a SecretAlgorithm. The String overloads encode text and key
 * as UTF-8, call the byte overloads, then Base64-encode the result or decode the input. The byte
 * overloads register BouncyCastle on first use, build the key and run a single cipher call. The
 * PKCS5 transformation derives its key through a seeded generator and uses the default provider;
 * every other transformation zero-pads the raw key and uses BouncyCastle. A failure either throws
 * DataSecurityException or returns the input unchanged, depending on the skip-error flag or an
 * IgnoreError method.
 */
package com.weltelor.security.util;

import com.weltelor.security.enums.SecretAlgorithm;
import com.weltelor.security.exception.DataSecurityException;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoAESUtil {
    private static final Logger log = LoggerFactory.getLogger(CryptoAESUtil.class);

    private CryptoAESUtil() {
    }

    /**
     * Becomes true after the first initialize call, so later calls skip provider registration.
     */
    private static boolean initialized = false;

    private static final String KEY_ALGORITHM = "AES";

    /**
     * Fixed 16-byte default IV. Every overload without an IV uses it, as do the String overloads
     * when their iv argument is empty; AES modes that take an IV need exactly 16 bytes.
     */
    private static final byte[] iv = new byte[]{48, 49, 51, 50, 48, 51, 49, 52, 48, 53, 49, 54, 48, 55, 48, 56};

    /**
     * Registers BouncyCastle so that Cipher.getInstance(..., "BC") resolves. Both byte overloads
     * call this before any cipher lookup.
     */
    public static void initialize() {
        if (initialized)
            return;

        Security.addProvider(new BouncyCastleProvider());
        initialized = true;
    }

    /**
     * Derives a 128-bit AES key by seeding a SHA1PRNG instance with the key bytes and handing it
     * to a KeyGenerator, so the key is 16 bytes whatever the input length. Decryption reproduces
     * the key only if the generator yields the same output for the same seed, which this path
     * relies on. A missing algorithm becomes DataSecurityException.
     */
    private static Key getSecretKey(byte[] keyBytes) {
        try {
            KeyGenerator kg = KeyGenerator.getInstance(KEY_ALGORITHM);
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(keyBytes);
            kg.init(128, random);
            SecretKey secretKey = kg.generateKey();
            return new SecretKeySpec(secretKey.getEncoded(), KEY_ALGORITHM); // 转换为AES专用密钥
        } catch (NoSuchAlgorithmException ex) {
            throw new DataSecurityException("生成加密秘钥异常:" + ex.getMessage());
        }
    }

    /**
     * Uses the key bytes directly, zero-padding them up to the next multiple of 16. For example, a
     * 10-byte key gives groups 1 and 16 bytes ending in 6 zeros, and 20 bytes give 32. A 24-byte
     * key also becomes 32 bytes, so it runs as a 256-bit key. Inputs over 32 bytes become 48 or
     * more bytes, which cipher init rejects. An empty array needs no padding and is rejected by
     * SecretKeySpec; callers wrap both failures in DataSecurityException.
     */
    public static Key getKey(byte[] keyBytes) {
        int base = 16;
        if (keyBytes.length % base != 0) {
            int groups = keyBytes.length / base + (keyBytes.length % base != 0 ? 1 : 0);
            byte[] temp = new byte[groups * base];
            Arrays.fill(temp, (byte) 0);
            System.arraycopy(keyBytes, 0, temp, 0, keyBytes.length);
            keyBytes = temp;
        }
        return new SecretKeySpec(keyBytes, KEY_ALGORITHM);
    }

    /**
     * 使用默认IV加密
     */
    public static byte[] encrypt(byte[] content, byte[] keyBytes, SecretAlgorithm algorithm) {
        return encrypt(content, keyBytes, iv, algorithm);
    }

    /**
     * Chooses key and provider by comparing transformation strings, so any constant whose
     * transformation equals PKCS5's takes the derived-key path. Transformations starting with
     * "AES/ECB/" are initialized without an IV and ignore ivBytes; all others pass ivBytes to
     * init. Any failure is rethrown as DataSecurityException carrying only the message, including
     * a null argument, since the first dereference sits inside the try.
     */
    public static byte[] encrypt(byte[] content, byte[] keyBytes, byte[] ivBytes, SecretAlgorithm algorithm) {
        byte[] encryptedText = null;
        try {

            initialize();

            Key key;
            Cipher cipher;
            if (algorithm.getEncryptAlgorithm().equals(SecretAlgorithm.PKCS5.getEncryptAlgorithm())) {
                key = getSecretKey(keyBytes);
                cipher = Cipher.getInstance(algorithm.getEncryptAlgorithm());
            } else {
                key = getKey(keyBytes);
                cipher = Cipher.getInstance(algorithm.getEncryptAlgorithm(), "BC");
            }

            if (algorithm.getEncryptAlgorithm().startsWith("AES/ECB/")) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
            }

            encryptedText = cipher.doFinal(content);
        } catch (Exception e) {
            throw new DataSecurityException(e.getMessage());
        }
        return encryptedText;
    }

    /**
     * 使用默认IV解密
     */
    public static byte[] decrypt(byte[] encryptedData, byte[] keyBytes, SecretAlgorithm algorithm) {
        return decrypt(encryptedData, keyBytes, iv, algorithm);
    }

    /**
     * Decrypt-mode mirror of the encrypt overload. The key bytes, algorithm constant and IV must
     * match those used to encrypt; a mismatch normally shows up as a padding failure in doFinal
     * and is rethrown as DataSecurityException.
     */
    public static byte[] decrypt(byte[] encryptedData, byte[] keyBytes, byte[] ivBytes, SecretAlgorithm algorithm) {
        byte[] decryptedText = null;
        try {

            initialize();

            Key key;
            Cipher cipher;
            if (algorithm.getEncryptAlgorithm().equals(SecretAlgorithm.PKCS5.getEncryptAlgorithm())) {
                key = getSecretKey(keyBytes);
                cipher = Cipher.getInstance(algorithm.getEncryptAlgorithm());
            } else {
                key = getKey(keyBytes);
                cipher = Cipher.getInstance(algorithm.getEncryptAlgorithm(), "BC");
            }

            if (algorithm.getEncryptAlgorithm().startsWith("AES/ECB/")) {
                cipher.init(Cipher.DECRYPT_MODE, key);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
            }

            decryptedText = cipher.doFinal(encryptedData);
        } catch (Exception e) {
            throw new DataSecurityException(e.getMessage());
        }

        return decryptedText;
    }

    // ================================================================================
    // 接受参数字符串
    // ================================================================================
    public static String encrypt(String plainText, String key, SecretAlgorithm algorithm) {
        // Encrypts with the default IV. On failure the skip-error flag decides the outcome: true
        // logs a warning and returns plainText unchanged, while false or null logs an error and
        // throws DataSecurityException.
        try {
            byte[] bytes = encrypt(plainText.getBytes(StandardCharsets.UTF_8),
                    key.getBytes(StandardCharsets.UTF_8), algorithm);
            return Base64.encodeBase64String(bytes);
        } catch (Exception e) {
            // Boolean.TRUE.equals treats a null flag as false.
            if (Boolean.TRUE.equals(algorithm.getIsSkipError())) {
                log.warn("【AES】数据加密失败：{}，返回原数据", e.getMessage());
                return plainText;
            }
            log.error("【AES】数据加密失败：{}", e.getMessage(), e);
            throw new DataSecurityException(e.getMessage());
        }
    }

    /**
     * iv可为空字符
     */
    public static String encrypt(String plainText, String key, String iv, SecretAlgorithm algorithm) {
        // StringUtils.isEmpty is true for null as well as "", so both fall back to the default IV.
        // The iv parameter shadows the static field, so the conversion below uses the caller's
        // string, whose UTF-8 bytes must number 16 for AES modes that take an IV.
        if (StringUtils.isEmpty(iv)) {
            return encrypt(plainText, key, algorithm);
        }

        try {
            byte[] bytes = encrypt(plainText.getBytes(StandardCharsets.UTF_8),
                    key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8), algorithm);
            return Base64.encodeBase64String(bytes);
        } catch (Exception e) {
            if (Boolean.TRUE.equals(algorithm.getIsSkipError())) {
                log.warn("【AES+IV】数据加密失败：{}，返回原数据", e.getMessage());
                return plainText;
            }
            log.error("【AES+IV】数据加密失败：{}", e.getMessage(), e);
            throw new DataSecurityException(e.getMessage());
        }
    }

    /**
     * Takes the PKCS5 path: a generator-derived key, the default provider and the default IV.
     */
    public static String encryptByPKCS5(String plainText, String key) {
        return encrypt(plainText, key, SecretAlgorithm.PKCS5);
    }

    public static String encryptByPKCS7(String plainText, String key) {
        return encrypt(plainText, key, SecretAlgorithm.PKCS7);
    }

    public static String encryptByCBCPKCS7(String plainText, String key) {
        return encrypt(plainText, key, SecretAlgorithm.CBC_PKCS7);
    }

    /**
     * The ciphertext string is read with the platform charset before Base64 decoding. Failure
     * handling follows the skip-error flag as in encrypt, and the log message includes the input
     * text.
     */
    public static String decrypt(String cipherText, String key, SecretAlgorithm algorithm) {
        try {
            byte[] bytes = Base64.decodeBase64(cipherText.getBytes());
            bytes = decrypt(bytes, key.getBytes(StandardCharsets.UTF_8), algorithm);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            if (Boolean.TRUE.equals(algorithm.getIsSkipError())) {
                log.warn("【AES】数据【{}】解密失败：{}，返回原数据", cipherText, e.getMessage());
                return cipherText;
            }
            log.error("【AES】数据【{}】解密失败：{}", cipherText, e.getMessage(), e);
            throw new DataSecurityException(e.getMessage());
        }
    }

    /**
     * Same decryption, but any failure returns the input unchanged, with no logging and regardless
     * of the skip-error flag. CryptoUtil uses this so that text which is not valid ciphertext
     * passes through.
     */
    public static String decryptIgnoreError(String cipherText, String key, SecretAlgorithm algorithm) {
        try {
            byte[] bytes = Base64.decodeBase64(cipherText.getBytes());
            bytes = decrypt(bytes, key.getBytes(StandardCharsets.UTF_8), algorithm);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return cipherText;
        }
    }

    /**
     * iv可为空字符
     */
    public static String decrypt(String cipherText, String key, String iv, SecretAlgorithm algorithm) {
        // A null or empty iv falls back to the default-IV decrypt.
        if (StringUtils.isEmpty(iv)) {
            return decrypt(cipherText, key, algorithm);
        }

        try {
            byte[] bytes = Base64.decodeBase64(cipherText.getBytes());
            bytes = decrypt(bytes, key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8), algorithm);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            if (Boolean.TRUE.equals(algorithm.getIsSkipError())) {
                log.warn("【AES+IV】数据【{}】解密失败：{}，返回原数据", cipherText, e.getMessage());
                return cipherText;
            }
            log.error("【AES+IV】数据【{}】解密失败：{}", cipherText, e.getMessage(), e);
            throw new DataSecurityException(e.getMessage());
        }
    }

    /**
     * IV counterpart of decryptIgnoreError. A null or empty iv falls back to the default IV.
     */
    public static String decryptIgnoreError(String cipherText, String key, String iv, SecretAlgorithm algorithm) {
        if (StringUtils.isEmpty(iv)) {
            return decryptIgnoreError(cipherText, key, algorithm);
        }

        try {
            byte[] bytes = Base64.decodeBase64(cipherText.getBytes());
            bytes = decrypt(bytes, key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8), algorithm);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return cipherText;
        }
    }

    /**
     * Only output of encryptByPKCS5 with the same key decrypts here, because the PKCS5 constant
     * derives its key differently from the other constants.
     */
    public static String decryptByPKCS5(String cipherText, String key) {
        return decrypt(cipherText, key, SecretAlgorithm.PKCS5);
    }

    public static String decryptByPKCS7(String cipherText, String key) {
        return decrypt(cipherText, key, SecretAlgorithm.PKCS7);
    }

    public static String decryptByCBCPKCS7(String cipherText, String key) {
        return decrypt(cipherText, key, SecretAlgorithm.CBC_PKCS7);
    }
}
