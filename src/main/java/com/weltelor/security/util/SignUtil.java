/*
 * Builds a request signature from four values: the TreeMap orders the keys alphabetically
 * (accessToken, appId, nonceStr, timestamp), and each key is joined with its value before
 * Md5Utils.hash hashes the string.
 */
package com.weltelor.security.util;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class SignUtil {
    private SignUtil() {}

    public static String getParamsSign(String appId, String accessToken, String timestamp, String nonceStr) {
        StringBuilder waitingMd5Params = new StringBuilder();
        SortedMap<String, Object> treeMap = new TreeMap<String, Object>();
        treeMap.put("accessToken", accessToken);
        treeMap.put("appId", appId);
        treeMap.put("nonceStr", nonceStr);
        treeMap.put("timestamp", timestamp);
        for (Map.Entry<String, Object> entry : treeMap.entrySet()) {
            // With appId "A", accessToken "T", nonceStr "n" and timestamp "1", the hashed text is
            // "accessTokenTappIdAnonceStrntimestamp1".
            waitingMd5Params.append(entry.getKey()).append(entry.getValue());
        }
        return Md5Utils.hash(waitingMd5Params.toString());
    }
}
