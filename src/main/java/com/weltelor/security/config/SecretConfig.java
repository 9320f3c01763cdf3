/*
 * Lombok data and builder holder for two cipher settings: key, algorithm and IV for requests and
 * responses, and key and algorithm, without IV, for database values.
 */
package com.weltelor.security.config;

import com.weltelor.security.enums.SecretAlgorithm;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SecretConfig {
    /**
     * 请求和响应的加解密密钥
     */
    private String reqSecretKey;

    /**
     * 请求和响应的加解密算法
     */
    private SecretAlgorithm reqAlgorithm;

    /**
     * 请求和响应的加解密向量
     */
    private String reqSecretIV;

    /**
     * 数据库中加密数据的加解密密钥
     */
    private String dbSecretKey;

    /**
     * 数据库中加密数据的加解密算法
     */
    private SecretAlgorithm dbAlgorithm;
}
