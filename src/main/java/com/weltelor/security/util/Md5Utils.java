/*
 * Static helper that turns a string into its MD5 digest as hex, through Hutool's DigestUtil.
 */
package com.weltelor.security.util;

import cn.hutool.crypto.digest.DigestUtil;

/**
 * MD5摘要工具
 */
public class Md5Utils {

    private Md5Utils() {
    }

    /**
     * 计算UTF-8文本的MD5，返回小写十六进制字符串
     */
    public static String hash(String text) {
        return DigestUtil.md5Hex(text);
    }
}
