/*
 * Masks sensitive strings for display. It either calls a Hutool DesensitizedUtil masker chosen by
 * a DesensitizedMode, or stars the middle of a string while keeping a given prefix and suffix
 * visible.
 */
package com.weltelor.security.util;

import cn.hutool.core.util.DesensitizedUtil;

import com.weltelor.security.enums.DesensitizedMode;

public class DesensitizeUtil {

    private DesensitizeUtil() {
    }

    /**
     * 脱敏
     *
     * @param desensitizedMode 脱敏方式枚举类型
     * @param paramValue       原值
     */
    public static String desensitizedByMode(DesensitizedMode desensitizedMode, String paramValue) {
        // Each listed mode calls the matching Hutool masker: idCard keeps 0 leading and 4 trailing
        // characters, and address passes 8 as its masking length. A mode without a case returns
        // the value unchanged, and a null mode makes the switch throw NullPointerException.
        switch (desensitizedMode) {
            case password:
                return DesensitizedUtil.password(paramValue);
            case name:
                return DesensitizedUtil.chineseName(paramValue);
            case mobile:
                return DesensitizedUtil.mobilePhone(paramValue);
            case fixTel:
                return DesensitizedUtil.fixedPhone(paramValue);
            case idCard:
                return DesensitizedUtil.idCardNum(paramValue, 0, 4);
            case bankCard:
                return DesensitizedUtil.bankCard(paramValue);
            case email:
                return DesensitizedUtil.email(paramValue);
            case address:
                return DesensitizedUtil.address(paramValue, 8);
            case ipv4:
                return DesensitizedUtil.ipv4(paramValue);
            case ipv6:
                return DesensitizedUtil.ipv6(paramValue);
            default:
                return paramValue;
        }
    }

    /**
     * 对传入进来的字符串进行脱敏
     *
     * @param front  前面不需要脱敏的长度
     * @param tail   结尾不需要脱敏的长度
     */
    public static String desensitized(String value,int front, int tail ){
        // Replaces every character between the first front and last tail characters with '*'. For
        // example, "13812345678" with front 3 and tail 4 gives end 7, hide 4 and "138****5678". If
        // front + tail exceeds the length, the value comes back unmasked; if they are equal, hide
        // is 0 and the original string is returned. A null value throws NullPointerException.
        if( front+tail > value.length() ){
            return value;
        }
        int end = value.length() - tail;
        int hide = value.length()-front-tail;
        StringBuilder replaceStart = new StringBuilder();
        for(int i=0;i<hide;i++){
            replaceStart.append("*");
        }
        return value.substring(0, front) + replaceStart + value.substring(end);
    }
}
