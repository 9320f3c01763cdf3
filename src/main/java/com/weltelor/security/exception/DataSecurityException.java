/*
 * A RuntimeException carrying only a message, so callers need not declare or catch it.
 */
package com.weltelor.security.exception;

/**
 * 数据安全异常：加解密、脱敏失败时抛出
 */
public class DataSecurityException extends RuntimeException {

    public DataSecurityException(String message) {
        super(message);
    }
}
