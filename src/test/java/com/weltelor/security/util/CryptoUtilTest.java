/*
 * Unit tests of CryptoUtil across the SecretAlgorithm values: round trips, agreement with the
 * JDK's AES cipher, and lenient against strict behaviour. A lenient algorithm returns its input
 * unchanged when encryption or decryption fails and leaves its own ciphertext as is; its strict
 * twin yields the same ciphertext but throws DataSecurityException on failure. Failure messages
 * are captured from standard output to check they name the algorithm family but never contain the
 * plaintext. The SM4 helper's generated key and IV and its demo main are checked the same way.
 */
package com.weltelor.security.util;

import com.weltelor.security.enums.SecretAlgorithm;
import com.weltelor.security.exception.DataSecurityException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CryptoUtilTest {

    private static final String AES_KEY = "0123456789abcdef";
    /**
     * SM4 keys and IVs are written as 32 hex characters; AES keys as 16 plain characters.
     */
    private static final String SM4_KEY = "0123456789abcdeffedcba9876543210";
    private static final String SM4_IV = "fedcba98765432100123456789abcdef";
    /**
     * Mixes ASCII, Chinese and JSON so the UTF-8 handling is exercised.
     */
    private static final String TEXT = "Hello 数据安全 {\"id\":1}";

    @Test
    void cbcRequestRoundTripMatchesTheStandardCipher() throws Exception {
        String iv = "fedcba9876543210";
        String cipher = CryptoUtil.encrypt(TEXT, AES_KEY, iv, SecretAlgorithm.CBC_PKCS7);
        // The same ciphertext as any standard AES-128-CBC with PKCS#7 padding (openssl enc, JCE).
        Cipher jce = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // JCE's PKCS5Padding behaves as PKCS#7 on 16-byte blocks, so the JDK decrypts CryptoUtil's
        // Base64 output directly.
        jce.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        assertEquals(TEXT, new String(jce.doFinal(Base64.getDecoder().decode(cipher)), StandardCharsets.UTF_8));
        assertEquals(TEXT, CryptoUtil.decrypt(cipher, AES_KEY, iv, SecretAlgorithm.CBC_PKCS7));
    }

    /**
     * An empty iv means the algorithm uses none; those cases are also run through the overloads
     * without an IV.
     */
    @ParameterizedTest
    @CsvSource({
            "PKCS5, 0123456789abcdef, ''", "PKCS5, 0123456789abcdef, abcdef0123456789",
            "PKCS7, 0123456789abcdef, ''", "PKCS7, 0123456789abcdef, abcdef0123456789",
            "CBC_PKCS7, 0123456789abcdef, ''", "CBC_PKCS7, 0123456789abcdef, abcdef0123456789",
            "PKCS5_STRICT, 0123456789abcdef, ''", "PKCS7_STRICT, 0123456789abcdef, abcdef0123456789",
            "CBC_PKCS7_STRICT, 0123456789abcdef, abcdef0123456789",
            "SM4_ECB_PKCS7, 0123456789abcdeffedcba9876543210, ''",
            "SM4_ECB_PKCS7_STRICT, 0123456789abcdeffedcba9876543210, ''",
            "SM4_CBC_PKCS7, 0123456789abcdeffedcba9876543210, fedcba98765432100123456789abcdef",
            "SM4_CBC_PKCS7_STRICT, 0123456789abcdeffedcba9876543210, fedcba98765432100123456789abcdef"})
    void everyAlgorithmRoundTripsAndNeverEncryptsTwice(SecretAlgorithm algorithm, String key, String iv) {
        String cipher = CryptoUtil.encrypt(TEXT, key, iv, algorithm);
        assertNotEquals(TEXT, cipher);
        assertEquals(TEXT, CryptoUtil.decrypt(cipher, key, iv, algorithm));
        // Encrypting ciphertext again returns it unchanged, so a value processed twice is not
        // double-encrypted.
        assertEquals(cipher, CryptoUtil.encrypt(cipher, key, iv, algorithm));
        if (iv.isEmpty()) {
            // The IV-less overloads must give the same ciphertext, which also shows these modes
            // are deterministic.
            assertEquals(cipher, CryptoUtil.encrypt(TEXT, key, algorithm));
            assertEquals(TEXT, CryptoUtil.decrypt(cipher, key, algorithm));
        }
    }

    @ParameterizedTest
    @CsvSource({"PKCS5, PKCS5_STRICT", "PKCS7, PKCS7_STRICT", "CBC_PKCS7, CBC_PKCS7_STRICT"})
    void aesStrictModeEqualsItsLenientPairButThrowsOnFailure(SecretAlgorithm lenient, SecretAlgorithm strict) {
        // The wrong key is a different valid-length key, so decryption with it fails rather than
        // erroring on length.
        assertStrictPair(lenient, strict, AES_KEY, "", "fedcba9876543210");
    }

    @ParameterizedTest
    @CsvSource({"SM4_ECB_PKCS7, SM4_ECB_PKCS7_STRICT, ''", "SM4_CBC_PKCS7, SM4_CBC_PKCS7_STRICT, " + SM4_IV})
    void sm4StrictModeEqualsItsLenientPairButThrowsOnFailure(SecretAlgorithm lenient, SecretAlgorithm strict, String iv) {
        assertStrictPair(lenient, strict, SM4_KEY, iv, "fedcba98765432100123456789abcdef");
    }

    private static void assertStrictPair(SecretAlgorithm lenient, SecretAlgorithm strict, String key, String iv, String wrongKey) {
        String cipher = CryptoUtil.encrypt(TEXT, key, iv, lenient);
        assertEquals(cipher, CryptoUtil.encrypt(TEXT, key, iv, strict));
        assertEquals(TEXT, CryptoUtil.decrypt(cipher, key, iv, strict));
        // Lenient decryption with a wrong key hands back the ciphertext instead of failing.
        assertEquals(cipher, CryptoUtil.decrypt(cipher, wrongKey, iv, lenient));
        assertThrows(DataSecurityException.class, () -> CryptoUtil.decrypt(cipher, wrongKey, iv, strict));
        // Input that is not Base64 is returned as it is in lenient mode.
        assertEquals("not base64 !", CryptoUtil.decrypt("not base64 !", key, iv, lenient));
        assertThrows(DataSecurityException.class, () -> CryptoUtil.decrypt("not base64 !", key, iv, strict));
    }

    @Test
    void aFailedEncryptionLogsNoPlaintext() throws Exception {
        String logged = printedBy(() -> {
            // A short IV makes AES-CBC fail and a non-hex key makes SM4 fail: lenient calls return
            // the plaintext, strict calls throw.
            assertEquals(TEXT, CryptoUtil.encrypt(TEXT, AES_KEY, "short iv", SecretAlgorithm.CBC_PKCS7));
            assertThrows(DataSecurityException.class, () -> CryptoUtil.encrypt(TEXT, AES_KEY, "short iv", SecretAlgorithm.CBC_PKCS7_STRICT));
            assertEquals(TEXT, CryptoUtil.encrypt(TEXT, "not hex", SecretAlgorithm.SM4_ECB_PKCS7));
            assertThrows(DataSecurityException.class, () -> CryptoUtil.encrypt(TEXT, "not hex", SM4_IV, SecretAlgorithm.SM4_CBC_PKCS7_STRICT));
        });
        // Each failure must log a message tagged with its algorithm family, yet the plaintext must
        // appear nowhere in the output.
        assertTrue(logged.contains("【AES+IV】数据加密失败") && logged.contains("【SM4】数据加密失败")
                && logged.contains("【SM4+IV】数据加密失败") && !logged.contains(TEXT), logged);
    }

    @Test
    void sm4GeneratedKeyAndIvWorkAndTheDemoPrintsItsRoundTrip() throws Exception {
        String key = CryptoSM4Util.generateKeyHex();
        String iv = CryptoSM4Util.generateIvHex();
        // Both come back as 32 lowercase hex characters, the form the SM4 calls below accept.
        assertTrue(key.matches("[0-9a-f]{32}") && iv.matches("[0-9a-f]{32}"));
        String cipher = CryptoSM4Util.encrypt(TEXT, key, iv, SecretAlgorithm.SM4_CBC_PKCS7_STRICT);
        assertEquals(TEXT, CryptoSM4Util.decrypt(cipher, key, iv, SecretAlgorithm.SM4_CBC_PKCS7_STRICT));

        // The demo main must round-trip its sample text in both ECB and CBC modes.
        String printed = printedBy(() -> CryptoSM4Util.main(new String[0]));
        assertTrue(printed.contains("ECB Decrypted: Hello SM4!") && printed.contains("CBC Decrypted: Hello SM4!"), printed);
    }

    /**
     * What a demo main prints to standard output.
     */
    static String printedBy(Runnable main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush and UTF-8 so every line reaches the buffer and Chinese log text decodes
        // correctly.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            main.run();
        } finally {
            // Restored in finally so a failing body cannot leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }
}
