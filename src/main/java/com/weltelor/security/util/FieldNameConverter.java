package com.weltelor.security.util;

import cn.hutool.core.util.StrUtil;

/**
 * 字段名命名风格转换：下划线与驼峰互转
 */
public class FieldNameConverter {

    private FieldNameConverter() {
    }

    /**
     * 转换方向
     */
    public enum CaseFormat {
        /**
         * 下划线转驼峰，如 user_name 转 userName
         */
        UNDERSCORE_TO_CAMEL,
        /**
         * 驼峰转下划线，如 UserInfo 转 user_info
         */
        CAMEL_TO_UNDERSCORE
    }

    /**
     * 按转换方向转换字段名
     *
     * @param name       原字段名
     * @param caseFormat 转换方向
     * @return 转换后的字段名
     */
    public static String convert(String name, CaseFormat caseFormat) {
        // Any other direction, null included, falls through to underscore-to-camel conversion.
        if (caseFormat == CaseFormat.CAMEL_TO_UNDERSCORE) {
            return StrUtil.toUnderlineCase(name);
        }
        return StrUtil.toCamelCase(name);
    }
}
