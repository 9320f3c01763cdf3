/*
 * SM4 encryption and decryption with hex-encoded keys and IVs and Base64 ciphertext, plus helpers
 * that generate a random hex key and IV. A static block registers BouncyCastle when the class
 * loads, so the provider-less Cipher.getInstance calls can resolve SM4 transformations. Each
 * method hex-decodes the key and, if given, the IV, runs one cipher call with the
 * SecretAlgorithm's transformation and converts text as UTF-8. Failures follow the algorithm's
 * skip-error flag, either returning the input or throwing DataSecurityException. The IgnoreError
 * variants return the input on any failure.
 */
package com.weltelor.security.util;

import com.weltelor.security.enums.SecretAlgorithm;
import com.weltelor.security.exception.DataSecurityException;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoSM4Util {

    private static final Logger log = LoggerFactory.getLogger(CryptoSM4Util.class);

    private static final String ALGORITHM = "SM4";

    static {
        // 多次调用添加也只会添加一次provider
        Security.addProvider(new BouncyCastleProvider());
    }

    private CryptoSM4Util() {
    }

    // ==================== Key & IV Generation ====================

    public static String generateKeyHex() throws NoSuchAlgorithmException {
        // Draws a fresh 128-bit SM4 key from SecureRandom and returns it as 32 hex characters, the
        // form the hexKey parameters expect.
        KeyGenerator kg = KeyGenerator.getInstance(ALGORITHM);
        kg.init(128, new SecureRandom());
        byte[] keyBytes = kg.generateKey().getEncoded();
        return Hex.toHexString(keyBytes);
    }

    /**
     * Sixteen random bytes, matching the SM4 block size, returned as 32 hex characters for the
     * hexIv parameters.
     */
    public static String generateIvHex() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return Hex.toHexString(iv);
    }

    // ==================== Encrypt ====================

    public static String encrypt(String plainText, String hexKey, SecretAlgorithm algorithm) {
        // No IV is passed, so this fits IV-less modes such as the ECB transformation used in main.
        // The hex key must decode to 16 bytes; a 32-character key yields 16. A wrong key size or
        // null text lands in the catch block.
        try {
            byte[] key = Hex.decode(hexKey);
            Cipher cipher = Cipher.getInstance(algorithm.getEncryptAlgorithm());
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
            return Base64.encodeBase64String(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            if (Boolean.TRUE.equals(algorithm.getIsSkipError())) {
                log.warn("【SM4】数据加密失败：{}，返回原数据", e.getMessage());
                return plainText;
            }
            log.error("【SM4】数据加密失败：{}", e.getMessage(), e);
            throw new DataSecurityException(e.getMessage());
        }
    }

    // ==================== Decrypt ====================

    public static String decrypt(String cipherText, String hexKey, SecretAlgorithm algorithm) {
        // Base64-decodes the text and decrypts it with the same key and transformation. A key
        // mismatch normally surfaces as a padding failure in doFinal, and the log message includes
        // the failing ciphertext.
        try {
            byte[] key = Hex.decode(hexKey);
            byte[] bytes = Base64.decodeBase64(cipherText.getBytes());
            Cipher cipher = Cipher.getInstance(algorithm.getEncryptAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
            return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            if (Boolean.TRUE.equals(algorithm.getIsSkipError())) {
                log.warn("【SM4】数据【{}】解密失败：{}，返回原数据", cipherText, e.getMessage());
                return cipherText;
            }
            log.error("【SM4】数据【{}】解密失败：{}", cipherText, e.getMessage(), e);
            throw new DataSecurityException(e.getMessage());
        }
    }

    /**
     * Returns the input untouched on any failure, without logging. CryptoUtil.encrypt relies on
     * this to pass plain text through unchanged.
     */
    public static String decryptIgnoreError(String cipherText, String hexKey, SecretAlgorithm algorithm) {
        try {
            byte[] key = Hex.decode(hexKey);
            byte[] bytes = Base64.decodeBase64(cipherText.getBytes());
            Cipher cipher = Cipher.getInstance(algorithm.getEncryptAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
            return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return cipherText;
        }
    }

    // ==================== Encrypt with IV ====================

    public static String encrypt(String plainText, String hexKey, String hexIv, SecretAlgorithm algorithm) {
        // A null or empty hexIv falls back to the IV-less overload. Otherwise the decoded IV is
        // passed to init, so the transformation must accept one.
        if (StringUtils.isEmpty(hexIv)) {
            return encrypt(plainText, hexKey, algorithm);
        }

        try {
            byte[] key = Hex.decode(hexKey);
            byte[] iv = Hex.decode(hexIv);
            Cipher cipher = Cipher.getInstance(algorithm.getEncryptAlgorithm());
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM), new IvParameterSpec(iv));
            return Base64.encodeBase64String(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            if (Boolean.TRUE.equals(algorithm.getIsSkipError())) {
                log.warn("【SM4+IV】数据加密失败：{}，返回原数据", e.getMessage());
                return plainText;
            }
            log.error("【SM4+IV】数据加密失败：{}", e.getMessage(), e);
            throw new DataSecurityException(e.getMessage());
        }
    }

    // ==================== Decrypt with IV ====================

    public static String decrypt(String cipherText, String hexKey, String hexIv, SecretAlgorithm algorithm) {
        // IV counterpart of decrypt. The IV must be the one used to encrypt, and a null or empty
        // hexIv falls back to the IV-less path.
        if (StringUtils.isEmpty(hexIv)) {
            return decrypt(cipherText, hexKey, algorithm);
        }

        try {
            byte[] key = Hex.decode(hexKey);
            byte[] iv = Hex.decode(hexIv);
            byte[] bytes = Base64.decodeBase64(cipherText.getBytes());
            Cipher cipher = Cipher.getInstance(algorithm.getEncryptAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ALGORITHM), new IvParameterSpec(iv));
            return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            if (Boolean.TRUE.equals(algorithm.getIsSkipError())) {
                log.warn("【SM4+IV】数据【{}】解密失败：{}，返回原数据", cipherText, e.getMessage());
                return cipherText;
            }
            log.error("【SM4+IV】数据【{}】解密失败：{}", cipherText, e.getMessage(), e);
            throw new DataSecurityException(e.getMessage());
        }
    }

    /**
     * IV counterpart of decryptIgnoreError, called by the IV overload of CryptoUtil.encrypt.
     */
    public static String decryptIgnoreError(String cipherText, String hexKey, String hexIv, SecretAlgorithm algorithm) {
        if (StringUtils.isEmpty(hexIv)) {
            return decryptIgnoreError(cipherText, hexKey, algorithm);
        }

        try {
            byte[] key = Hex.decode(hexKey);
            byte[] iv = Hex.decode(hexIv);
            byte[] bytes = Base64.decodeBase64(cipherText.getBytes());
            Cipher cipher = Cipher.getInstance(algorithm.getEncryptAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ALGORITHM), new IvParameterSpec(iv));
            return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return cipherText;
        }
    }

    // ==================== Demo ====================

    public static void main(String[] args) {
        // Round-trip demo: ECB with a 32-hex-character key, then CBC with an equally long hex IV,
        // printing each ciphertext and its decryption.
        String key = "0123456789abcdeffedcba9876543210";
        System.out.println("SM4 Key: " + key);

        String plainText = "Hello SM4!";

        // ECB/PKCS7
        String cipherText = encrypt(plainText, key, SecretAlgorithm.SM4_ECB_PKCS7);
        System.out.println("ECB Encrypted: " + cipherText);
        System.out.println("ECB Decrypted: " + decrypt(cipherText, key, SecretAlgorithm.SM4_ECB_PKCS7));

        // CBC/PKCS7
        String iv = "fedcba98765432100123456789abcdef";
        String cbcCipher = encrypt(plainText, key, iv, SecretAlgorithm.SM4_CBC_PKCS7);
        System.out.println("CBC Encrypted: " + cbcCipher);
        System.out.println("CBC Decrypted: " + decrypt(cbcCipher, key, iv, SecretAlgorithm.SM4_CBC_PKCS7));
    }
}
