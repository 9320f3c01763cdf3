/*
 * Masks sensitive values in a fastjson2 JSONObject tree according to a Config. desensitize walks
 * each entry and asks shouldDesensitize whether the key is sensitive. For a sensitive string or
 * number it picks a DesensitizedMode with getDesensitizedMode and rewrites the value through
 * desensitizeString, which sends each mode to its own masking routine. Every other value goes
 * through desensitizeElement, which recurses into nested objects and arrays. Each routine except
 * the name one falls back to desensitizeDefault when the value's length or shape does not fit its
 * format, and objects are changed in place while arrays are rebuilt.
 */
package com.weltelor.security.util;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.weltelor.security.enums.DesensitizedMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * <p>
 * 多模式FastJSON脱敏工具：
 * 1. 支持自定义敏感字段配置
 * 2. 保留JSON结构完整性
 * </p>
 */
public class JsonDesensitizationUtil {

    // 字段类型映射
    private static final Map<String, DesensitizedMode> FIELD_TYPE_MAPPING = new HashMap<>();

    /**
     * 脱敏配置类
     */
    public static class Config {
        /**
         * Keys in this set are masked even when they also appear in excludeFields, because
         * shouldDesensitize checks this set first.
         */
        private Set<String> forceDesensitizeFields;
        /**
         * Keys here are skipped unless forced; exclusion is checked before the pattern and the
         * type mapping.
         */
        private Set<String> excludeFields;
        /**
         * Maps a key to its masking mode; having an entry here also makes the key sensitive on its
         * own.
         */
        private Map<String, DesensitizedMode> fieldTypeMapping;
        /**
         * Rules in the form prefix_suffix_replaceChar, consulted only when a key's mode reaches
         * the default branch of desensitizeString.
         */
        private Map<String, String> customRules;
        /**
         * Matched against the whole key with matches(), so a pattern needs wildcards to hit keys
         * that merely contain a word.
         */
        private Pattern sensitiveFieldPattern;

        public Set<String> getForceDesensitizeFields() {
            return forceDesensitizeFields;
        }

        public Config setForceDesensitizeFields(Set<String> forceDesensitizeFields) {
            this.forceDesensitizeFields = forceDesensitizeFields;
            return this;
        }

        public Set<String> getExcludeFields() {
            return excludeFields;
        }

        public Config setExcludeFields(Set<String> excludeFields) {
            this.excludeFields = excludeFields;
            return this;
        }

        public Map<String, DesensitizedMode> getFieldTypeMapping() {
            return fieldTypeMapping;
        }

        public Config setFieldTypeMapping(Map<String, DesensitizedMode> fieldTypeMapping) {
            this.fieldTypeMapping = fieldTypeMapping;
            return this;
        }

        public String getCustomRule(String fieldName) {
            // Returns null when no rule map exists yet, so callers can ask before any rule was
            // added.
            return customRules != null ? customRules.get(fieldName) : null;
        }

        public Config setCustomRules(Map<String, String> customRules) {
            this.customRules = customRules;
            return this;
        }

        public Pattern getSensitiveFieldPattern() {
            return sensitiveFieldPattern;
        }

        public Config setSensitiveFieldPattern(Pattern sensitiveFieldPattern) {
            this.sensitiveFieldPattern = sensitiveFieldPattern;
            return this;
        }

        public Config addForceDesensitizeField(String field) {
            if (forceDesensitizeFields == null) {
                // The set is created lazily; after setForceDesensitizeFields, entries go into the
                // set that was passed in, and the other add methods behave the same way.
                forceDesensitizeFields = new HashSet<>();
            }
            forceDesensitizeFields.add(field);
            return this;
        }

        public Config addExcludeField(String field) {
            if (excludeFields == null) {
                excludeFields = new HashSet<>();
            }
            excludeFields.add(field);
            return this;
        }

        public Config addFieldTypeMapping(String field, DesensitizedMode type) {
            if (fieldTypeMapping == null) {
                fieldTypeMapping = new HashMap<>();
            }
            fieldTypeMapping.put(field, type);
            return this;
        }

        public Config addCustomRule(String field, String rule) {
            if (customRules == null) {
                customRules = new HashMap<>();
            }
            customRules.put(field, rule);
            return this;
        }
    }

    /**
     * 脱敏JSONObject对象
     *
     * @param jsonObject 原始JSONObject
     * @param config     脱敏配置
     * @return 脱敏后的JSONObject
     */
    public static JSONObject desensitize(JSONObject jsonObject, Config config) {
        if (jsonObject == null) {
            return null;
        }

        if (config == null) {
            // With every collection null, shouldDesensitize returns false for all keys, so a
            // missing config only walks the tree and masks nothing.
            config = new Config();
        }

        // Each put below replaces the value of a key already being iterated, so no entry is added
        // while looping.
        Set<Map.Entry<String, Object>> entries = jsonObject.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // A sensitive key holding an array or object is not masked as a whole; its contents
            // are only recursed into, so plain strings inside such an array stay unchanged.
            if (shouldDesensitize(key, config)) {
                // 获取脱敏类型
                DesensitizedMode type = getDesensitizedMode(key, config);

                // 获取自定义规则
                String customRule = config.getCustomRule(key);

                // 如果是字符串或数字类型，进行脱敏
                if (value instanceof String || value instanceof Number) {
                    // Numbers are masked through their text, so a masked number comes back as a
                    // string, e.g. 13812345678 under mobile becomes "138****5678".
                    String originalValue = value.toString();
                    String desensitizedValue = desensitizeString(originalValue, type, customRule);
                    jsonObject.put(key, desensitizedValue);
                } else {
                    // 非字符串类型，递归处理
                    jsonObject.put(key, desensitizeElement(value, config));
                }
            } else {
                // 即使不需要脱敏，也要递归处理
                jsonObject.put(key, desensitizeElement(value, config));
            }
        }
        // Returns the same instance that was passed in, now modified.
        return jsonObject;
    }

    /**
     * 递归脱敏JSON树形结构中的字段
     * @param element 树形结构
     * @param config 脱敏配置
     */
    private static Object desensitizeElement(Object element, Config config) {
        if (element == null) {
            return null;
        }
        if (element instanceof JSONObject) {
            // Nested objects are modified in place by desensitize.
            return desensitize((JSONObject) element, config);
        } else if (element instanceof JSONArray) {
            JSONArray result = (JSONArray) element;
            // Arrays are rebuilt rather than edited, so the parent receives a new JSONArray
            // holding the processed items.
            JSONArray newResult = new JSONArray();
            for (Object item : result) {
                newResult.add(desensitizeElement(item, config));
            }
            return newResult;
        }
        // Strings, numbers, booleans and other scalars reached here are returned untouched.
        return element;
    }

    /**
     * 判断当前字段是否需要脱敏
     *
     * @param key    字段名
     * @param config 脱敏配置
     * @return 是否需要脱敏
     */
    private static boolean shouldDesensitize(String key, Config config) {
        // 优先判断强制脱敏字段
        if (config.getForceDesensitizeFields() != null &&
                config.getForceDesensitizeFields().contains(key)) {
            // A forced key returns here before the exclude check, so a key in both sets is still
            // masked.
            return true;
        }
        // 其次判断排除字段
        if (config.getExcludeFields() != null &&
                config.getExcludeFields().contains(key)) {
            // An excluded key stops here, before the pattern and mapping checks could select it.
            return false;
        }
        // 正则匹配敏感字段
        if (config.getSensitiveFieldPattern() != null &&
                config.getSensitiveFieldPattern().matcher(key).matches()) {
            // The whole key must match: a pattern "phone" does not select "mobilePhone", while
            // ".*phone.*" does.
            return true;
        }
        // 自定义字段类型映射
        if (config.getFieldTypeMapping() != null &&
                config.getFieldTypeMapping().containsKey(key)) {
            // A type mapping entry alone is enough to mark the key as sensitive.
            return true;
        }
        // 默认不脱敏
        return false;
    }

    /**
     * 获取字段的脱敏类型
     *
     * @param key    字段名
     * @param config 脱敏配置
     * @return 脱敏类型
     */
    private static DesensitizedMode getDesensitizedMode(String key, Config config) {
        // 自定义字段类型映射优先级最高
        if (config.getFieldTypeMapping() != null &&
                config.getFieldTypeMapping().containsKey(key)) {
            // A config mapping wins over the built-in table, even for keys the table also lists.
            return config.getFieldTypeMapping().get(key);
        }
        // 默认字段类型映射
        if (FIELD_TYPE_MAPPING.containsKey(key.toLowerCase())) {
            // The built-in table is looked up with the lowercased key, so "Phone" and "phone" hit
            // the same entry.
            return FIELD_TYPE_MAPPING.get(key.toLowerCase());
        }
        // 默认脱敏类型
        return DesensitizedMode.defaultMode;
    }

    /**
     * 对字符串进行脱敏
     *
     * @param value      原始值
     * @param type       脱敏类型
     * @param customRule 自定义规则
     * @return 脱敏后的值
     */
    private static String desensitizeString(String value, DesensitizedMode type, String customRule) {
        // Empty or whitespace-only values come back unchanged, which also guarantees the routines
        // below see at least one character.
        if (value == null || value.trim().isEmpty()) {
            return value;
        }

        String result;
        // Only the six listed modes have their own routines; any other mode, including
        // defaultMode, takes the custom rule path, so a custom rule is ignored for keys mapped to
        // one of the six.
        switch (type) {
            case name:
                result = desensitizeName(value);
                break;
            case mobile:
                result = desensitizePhone(value);
                break;
            case idCard:
                result = desensitizeIdCard(value);
                break;
            case bankCard:
                result = desensitizeBankCard(value);
                break;
            case email:
                result = desensitizeEmail(value);
                break;
            case address:
                result = desensitizeAddress(value);
                break;
            default:
                result = desensitizeByCustomRule(value, customRule);
                break;
        }
        return result;
    }

    /**
     * 默认脱敏规则：保留前后字符，中间以*替代
     *
     * @param value 原始值
     * @return 脱敏后的值
     */
    private static String desensitizeDefault(String value) {
        int length = value.length();
        // Short values keep their first and last character: "abcd" gives "a**d", and the single
        // character "a" stays "a".
        if (length <= 6) {
            return value.charAt(0) + String.join("", Collections.nCopies(Math.max(length - 2, 0), "*")) +
                    (length >= 2 ? value.charAt(length - 1) : "");
        }

        // Longer values keep three characters at each end: the 8-character "abcdefgh" gives
        // "abc**fgh".
        return value.substring(0, 3) + String.join("", Collections.nCopies(length - 6, "*")) +
                value.substring(length - 3);
    }

    /**
     * 姓名脱敏：只显示第一个字符，其他用*替代
     *
     * @param value 原始姓名
     * @return 脱敏后的姓名
     */
    private static String desensitizeName(String value) {
        if (value.length() <= 1) {
            // A one-character name has nothing to hide and is returned as is.
            return value;
        }
        // Every character after the first becomes a star: "ABC" gives "A**".
        return value.charAt(0) +
                String.join("", Collections.nCopies(value.length() - 1, "*"));
    }

    /**
     * 手机号脱敏：保留前3后4位，中间用*替代
     *
     * @param value 原始手机号
     * @return 脱敏后的手机号
     */
    private static String desensitizePhone(String value) {
        // Only exactly 11 characters get the fixed mask; "13812345678" becomes "138****5678",
        // keeping characters 0 to 2 and 7 to 10.
        if (value.length() != 11) {
            // 非标准长度手机号使用默认脱敏
            return desensitizeDefault(value);
        }

        return value.substring(0, 3) + "****" + value.substring(7);
    }

    /**
     * 身份证号脱敏：保留前6位，第7到14位用*替代
     *
     * @param value 原始身份证号
     * @return 脱敏后的身份证号
     */
    private static String desensitizeIdCard(String value) {
        if (value.length() < 18) {
            return desensitizeDefault(value);
        }

        // Characters 6 to 13 become eight stars and everything from index 14 on is kept, so
        // "110101199001011234" gives "110101********1234" and a longer value keeps more at the
        // end.
        return value.substring(0, 6) +
                String.join("", Collections.nCopies(8, "*")) +
                value.substring(14);
    }

    /**
     * 银行卡脱敏：保留前4后4位，中间用*替代
     *
     * @param value 原始银行卡号
     * @return 脱敏后的银行卡号
     */
    private static String desensitizeBankCard(String value) {
        if (value.length() < 8) {
            return desensitizeDefault(value);
        }

        // The star count is length minus 8, so an 8-character card comes back unchanged and a
        // 19-digit card gets 11 stars.
        return value.substring(0, 4) +
                String.join("", Collections.nCopies(value.length() - 8, "*")) +
                value.substring(value.length() - 4);
    }

    /**
     * 邮箱脱敏：保留前3位和@后面部分，中间用*替代
     *
     * @param value 原始邮箱
     * @return 脱敏后的邮箱
     */
    private static String desensitizeEmail(String value) {
        int atIndex = value.indexOf("@");
        if (atIndex > 3 && atIndex < value.length() - 1) {
            String prefix = value.substring(0, 3);
            String suffix = value.substring(atIndex);
            return prefix +
                    String.join("", Collections.nCopies(atIndex - 3, "*")) +
                    suffix;
        }

        return desensitizeDefault(value);
    }

    /**
     * 地址脱敏：按省/市/区/县拆分，保留前两段，其后插入**
     *
     * @param value 原始地址
     * @return 脱敏后的地址
     */
    private static String desensitizeAddress(String value) {
        // The lookbehind splits just after each of the four characters named in the Javadoc,
        // keeping each one at the end of its part; split drops trailing empty parts.
        String[] parts = value.split("(?<=[\u7701\u5e02\u533a\u53bf])");
        if (parts.length > 1) {
            // Everything after the second part is replaced by a fixed "**", whatever its length.
            return parts[0] + parts[1] + "**";
        }

        // A single part means the value has no split point, or only one at its very end.
        return desensitizeDefault(value);
    }

    /**
     * 自定义规则脱敏：格式为 "prefix_suffix_replaceChar"
     *
     * @param value      原始值
     * @param customRule 自定义规则
     * @return 脱敏后的值
     */
    private static String desensitizeByCustomRule(String value, String customRule) {
        if (customRule == null || customRule.isEmpty()) {
            return desensitizeDefault(value);
        }

        // Because the separator is _, an underscore or empty replacement cannot be written:
        // "3_4__" splits into two parts and falls back.
        String[] rules = customRule.split("_");
        if (rules.length != 3) {
            return desensitizeDefault(value);
        }

        try {
            int prefixLength = Integer.parseInt(rules[0]);
            int suffixLength = Integer.parseInt(rules[1]);
            String replaceChar = rules[2];

            int length = value.length();
            // When prefix and suffix cover the whole value, the rule's lengths are ignored and
            // only the first and last characters survive: rule "3_4_#" on "abcde" gives "a###e".
            if (length <= prefixLength + suffixLength) {
                return value.charAt(0) +
                        String.join("", Collections.nCopies(Math.max(length - 2, 0), replaceChar)) +
                        (length >= 2 ? value.charAt(length - 1) : "");
            }

            // Otherwise "3_4_#" on "13812345678" keeps 3 and 4 characters and gives "138####5678";
            // a replacement longer than one character is repeated whole.
            return value.substring(0, prefixLength) +
                    String.join("", Collections.nCopies(length - prefixLength - suffixLength, replaceChar)) +
                    value.substring(length - suffixLength);

        } catch (NumberFormatException e) {
            // Lengths that are not integers fall back to the default mask.
            return desensitizeDefault(value);
        }
    }

    /**
     * Demo: with only type mappings configured, id and email stay as they are, while bankCard
     * inside financialInfo and the name and phone inside the friends array are masked through
     * recursion.
     */
    public static void main(String[] args) {
        // 测试数据
        JSONObject json = new JSONObject();
        json.put("id", 1);
        json.put("name", "张三");
        json.put("phone", "13812345678");
        json.put("idCard", "110101199001011234");
        json.put("email", "zhangsan@example.com");
        json.put("address", "北京市朝阳区建国路88号");

        JSONObject nestedObj = new JSONObject();
        nestedObj.put("bankCard", "6222021234567890123");
        json.put("financialInfo", nestedObj);

        JSONArray array = new JSONArray();
        JSONObject item1 = new JSONObject();
        item1.put("name", "李四");
        item1.put("phone", "13987654321");
        array.add(item1);
        json.put("friends", array);

        // 输出原始数据
        System.out.println("原始JSON:");
        System.out.println(json.toString());

        // 自定义配置
        Config config = new Config()
                .addFieldTypeMapping("name", DesensitizedMode.name)
                .addFieldTypeMapping("phone", DesensitizedMode.mobile)
                .addFieldTypeMapping("idCard", DesensitizedMode.idCard)
                .addFieldTypeMapping("address", DesensitizedMode.address)
                .addFieldTypeMapping("bankCard", DesensitizedMode.bankCard);
        // desensitize changes json in place, so json and customDesensitizedJson are the same
        // object afterwards.
        JSONObject customDesensitizedJson = desensitize(json, config);
        System.out.println("\n自定义配置脱敏后JSON:");
        System.out.println(customDesensitizedJson.toString());
    }
}
