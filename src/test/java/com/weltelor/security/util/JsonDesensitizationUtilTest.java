/*
 * Checks that JsonDesensitizationUtil masks string fields of a fastjson2 JSONObject, descending
 * into nested objects and arrays. A Config picks fields by type mapping, name pattern, exclusion,
 * forced fields or custom rules, and the tests pin which choice wins and the exact masked text.
 */
package com.weltelor.security.util;

import com.alibaba.fastjson2.JSONObject;
import com.weltelor.security.enums.DesensitizedMode;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonDesensitizationUtilTest {

    /**
     * Each test gets a fresh sample, since desensitizing changes the object it is given;
     * friends[0].phone is a JSON number, not a string.
     */
    private static JSONObject sample() {
        return JSONObject.parseObject("{\"id\":7,\"name\":\"张三\",\"phone\":\"13812345678\","
                + "\"idCard\":\"110101199001011234\",\"email\":\"zhangsan@example.com\",\"token\":\"abcdefghij\","
                + "\"account\":{\"bankCard\":\"6222021234567890123\",\"address\":\"北京市朝阳区建国路88号\"},"
                + "\"friends\":[{\"name\":\"李四\",\"phone\":13987654321}]}");
    }

    @Test
    void typeMappingMasksNestedObjectsAndArrays() {
        JSONObject json = JsonDesensitizationUtil.desensitize(sample(), new JsonDesensitizationUtil.Config()
                .addFieldTypeMapping("name", DesensitizedMode.name)
                .addFieldTypeMapping("phone", DesensitizedMode.mobile)
                .addFieldTypeMapping("idCard", DesensitizedMode.idCard)
                .addFieldTypeMapping("email", DesensitizedMode.email)
                .addFieldTypeMapping("bankCard", DesensitizedMode.bankCard)
                .addFieldTypeMapping("address", DesensitizedMode.address));
        // The numeric friend phone comes back as a masked string, and token, with no mapping,
        // stays as is; idCard and bankCard keep more digits here than the DesensitizeUtil modes
        // do.
        assertEquals("{\"id\":7,\"name\":\"张*\",\"phone\":\"138****5678\",\"idCard\":\"110101********1234\","
                + "\"email\":\"zha*****@example.com\",\"token\":\"abcdefghij\","
                + "\"account\":{\"bankCard\":\"6222***********0123\",\"address\":\"北京市朝阳区**\"},"
                + "\"friends\":[{\"name\":\"李*\",\"phone\":\"139****4321\"}]}", json.toJSONString());
        // A null config leaves an already masked object serializing the same.
        assertEquals(json.toJSONString(), JsonDesensitizationUtil.desensitize(json, null).toJSONString());
    }

    @Test
    void forceBeatsExcludeAndExcludeBeatsPattern() {
        JSONObject json = JsonDesensitizationUtil.desensitize(sample(), new JsonDesensitizationUtil.Config()
                .setSensitiveFieldPattern(Pattern.compile("phone|email|token"))
                .addExcludeField("phone").addExcludeField("token")
                .addForceDesensitizeField("token").addForceDesensitizeField("idCard"));
        // Exclusion keeps phone plain at every depth, but force still masks token; masking by
        // pattern or force keeps three characters at each end, as email, token and idCard show.
        assertEquals("13812345678", json.getString("phone"));
        assertEquals("zha**************com", json.getString("email"));
        assertEquals("abc****hij", json.getString("token"));
        assertEquals("110************234", json.getString("idCard"));
        assertEquals("13987654321", json.getJSONArray("friends").getJSONObject(0).getString("phone"));
        assertEquals("张三", json.getString("name"));
    }

    @Test
    void customRuleMasksAFieldWithoutATypedMode() {
        JSONObject json = JSONObject.parseObject("{\"code\":\"abcdefgh\",\"pin\":\"abc\",\"x\":\"a\",\"bad\":\"abcdefgh\",\"name\":\"张三丰\"}");
        JsonDesensitizationUtil.desensitize(json, new JsonDesensitizationUtil.Config()
                .setSensitiveFieldPattern(Pattern.compile("code|pin|x|bad"))
                .addCustomRule("code", "2_2_#").addCustomRule("pin", "2_2_#").addCustomRule("x", "2_2_#")
                .addCustomRule("bad", "two_2_#")
                .addFieldTypeMapping("name", DesensitizedMode.name).addCustomRule("name", "0_0_#"));
        // Rules read front_tail_char: for "abc" the 2_2 rule still masks the middle character, a
        // one-character value is kept, an unparsable rule falls back to three-and-three masking,
        // and name's type mapping wins over its rule.
        assertEquals("ab####gh", json.getString("code"));
        assertEquals("a#c", json.getString("pin"));
        assertEquals("a", json.getString("x"));
        assertEquals("abc**fgh", json.getString("bad"));
        assertEquals("张**", json.getString("name"));
    }

    @Test
    void demoPrintsTheMaskedJson() throws Exception {
        // Runs the demo main through the CryptoUtilTest helper and looks for the masked friends
        // array in the text it returns.
        String printed = CryptoUtilTest.printedBy(() -> JsonDesensitizationUtil.main(new String[0]));
        assertTrue(printed.contains("\"friends\":[{\"name\":\"李*\",\"phone\":\"139****4321\"}]"));
    }
}
