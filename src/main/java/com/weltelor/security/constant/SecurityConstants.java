/*
 * Holds the header name whose value "true" marks a request as an internal Feign call.
 */
package com.weltelor.security.constant;

/**
 * 安全相关常量
 * 
 */
public class SecurityConstants {

    public static final String FEIGN_CLIENT_CALL = "Feign-Client-Call";


    private SecurityConstants() {
    }

}
