/*
 * Routes encryption and decryption to the SM4 or AES helper, choosing SM4 when the transformation
 * string contains "SM4". Keys are read differently per route: SM4 expects hex, while AES uses the
 * key string's UTF-8 bytes. Null or empty text is returned as is.
 */
package com.weltelor.security.util;

import com.weltelor.security.enums.SecretAlgorithm;

import org.apache.commons.lang3.StringUtils;

public class CryptoUtil {

    private CryptoUtil() {
    }

    /**
     * Decrypts first with decryptIgnoreError, so input that is already ciphertext under this key
     * is unwrapped before encrypting, while plain text returns unchanged from the failed
     * decryption. With a deterministic mode, such as SM4 ECB or AES with the default IV,
     * encrypting its own output returns that same output rather than a doubly encrypted value.
     */
    public static String encrypt(String text, String key, SecretAlgorithm algorithm) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }

        if (algorithm.getEncryptAlgorithm().contains("SM4")) {
            text = CryptoSM4Util.decryptIgnoreError(text, key, algorithm);
            return CryptoSM4Util.encrypt(text, key, algorithm);
        }

        text = CryptoAESUtil.decryptIgnoreError(text, key, algorithm);
        return CryptoAESUtil.encrypt(text, key, algorithm);
    }

    /**
     * Same decrypt-then-encrypt sequence with an explicit IV. A null or empty iv falls through to
     * each helper's no-IV path.
     */
    public static String encrypt(String text, String key, String iv, SecretAlgorithm algorithm) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }

        if (algorithm.getEncryptAlgorithm().contains("SM4")) {
            text = CryptoSM4Util.decryptIgnoreError(text, key, iv, algorithm);
            return CryptoSM4Util.encrypt(text, key, iv, algorithm);
        }

        text = CryptoAESUtil.decryptIgnoreError(text, key, iv, algorithm);
        return CryptoAESUtil.encrypt(text, key, iv, algorithm);
    }

    /**
     * No ignore-error step here, so a decryption failure follows the algorithm's skip-error flag.
     */
    public static String decrypt(String text, String key, SecretAlgorithm algorithm) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }

        if (algorithm.getEncryptAlgorithm().contains("SM4")) {
            return CryptoSM4Util.decrypt(text, key, algorithm);
        }

        return CryptoAESUtil.decrypt(text, key, algorithm);
    }

    public static String decrypt(String text, String key, String iv, SecretAlgorithm algorithm) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }

        if (algorithm.getEncryptAlgorithm().contains("SM4")) {
            return CryptoSM4Util.decrypt(text, key, iv, algorithm);
        }

        return CryptoAESUtil.decrypt(text, key, iv, algorithm);
    }

}
