/*
 * Checks DesensitizeUtil masking. One parameterized case per DesensitizedMode pairs an input with
 * its exact masked output. A second test pins how the front and tail lengths of generic masking
 * decide what stays visible.
 */
package com.weltelor.security.util;

import com.weltelor.security.enums.DesensitizedMode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DesensitizeUtilTest {

    /**
     * JUnit turns the first CSV column into a DesensitizedMode by constant name; defaultMode
     * expects the value back unchanged.
     */
    @ParameterizedTest
    @CsvSource({
            "password, secret12, ********",
            "name, 张三丰, 张**",
            "mobile, 13812345678, 138****5678",
            "fixTel, 01012345678, 0101*****78",
            "idCard, 110101199001011234, **************1234",
            "bankCard, 6222021234567890123, 6222 **** **** **** 123",
            "email, zhangsan@example.com, z*******@example.com",
            "address, 北京市朝阳区建国路88号, 北京市朝********",
            "ipv4, 192.168.1.1, 192.*.*.*",
            "ipv6, 2001:db8::1, 2001:*:*:*:*:*:*:*",
            "defaultMode, plain, plain"})
    void masksByMode(DesensitizedMode mode, String value, String masked) {
        assertEquals(masked, DesensitizeUtil.desensitizedByMode(mode, value));
    }

    @Test
    void masksAllButFrontAndTailUnlessTheyAreLongerThanTheValue() {
        // With 8 characters, front 2 and tail 3 leave 3 masked; 4 plus 4 reaches the length and 2
        // plus 2 exceeds 3, and both return the input unchanged.
        assertEquals("ab***fgh", DesensitizeUtil.desensitized("abcdefgh", 2, 3));
        assertEquals("********", DesensitizeUtil.desensitized("abcdefgh", 0, 0));
        assertEquals("abcdefgh", DesensitizeUtil.desensitized("abcdefgh", 4, 4));
        assertEquals("abc", DesensitizeUtil.desensitized("abc", 2, 2));
    }
}
