/*
 * Checks that SignUtil.getParamsSign joins each parameter name with its value in name order and
 * returns the lowercase hex MD5 of the UTF-8 bytes.
 */
package com.weltelor.security.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SignUtilTest {

    @Test
    void signsTheParametersSortedByNameAsLowerCaseMd5() throws Exception {
        String sorted = "accessTokentoken-中文" + "appIdapp-1" + "nonceStrn0nce" + "timestamp1700000000";
        byte[] digest = MessageDigest.getInstance("MD5").digest(sorted.getBytes(StandardCharsets.UTF_8));
        // %032x restores leading zeros that BigInteger would drop.
        String expected = String.format("%032x", new BigInteger(1, digest));

        assertEquals(expected, SignUtil.getParamsSign("app-1", "token-中文", "1700000000", "n0nce"));
    }
}
