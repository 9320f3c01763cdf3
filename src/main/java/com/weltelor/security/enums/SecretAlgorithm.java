/*
 * Pairs a cipher transformation string (AES or SM4, ECB or CBC mode, PKCS5 or PKCS7 padding) with
 * a flag for how errors are handled. Each transformation appears twice, once lenient and once as a
 * _STRICT constant, giving ten constants in all.
 */
package com.weltelor.security.enums;

/**
 * 密钥算法
 */
@SuppressWarnings("unused")
public enum SecretAlgorithm {
    /**
     * 兼容模式，不报错
     */
    PKCS5("AES/ECB/PKCS5Padding", true),
    /**
     * 算法推荐，不报错
     */
    PKCS7("AES/ECB/PKCS7Padding", true),
    /**
     * CBC模式，不报错
     */
    CBC_PKCS7("AES/CBC/PKCS7Padding", true),
    /**
     * SM4模式，不报错
     */
    SM4_ECB_PKCS7("SM4/ECB/PKCS7Padding", true),
    /**
     * SM4模式，CBC，不报错
     */
    SM4_CBC_PKCS7("SM4/CBC/PKCS7Padding", true),

    /**
     * 兼容模式，严格模式
     */
    PKCS5_STRICT("AES/ECB/PKCS5Padding", false),
    /**
     * 算法推荐，严格模式
     */
    PKCS7_STRICT("AES/ECB/PKCS7Padding", false),
    /**
     * CBC模式，严格模式
     */
    CBC_PKCS7_STRICT("AES/CBC/PKCS7Padding", false),
    /**
     * SM4模式，严格模式
     */
    SM4_ECB_PKCS7_STRICT("SM4/ECB/PKCS7Padding", false),
    /**
     * SM4模式，CBC，严格模式
     */
    SM4_CBC_PKCS7_STRICT("SM4/CBC/PKCS7Padding", false);



    /**
     * Transformation in algorithm/mode/padding form, e.g. "SM4/CBC/PKCS7Padding".
     */
    private final String encryptAlgorithm;
    /**
     * True for the five lenient constants and false for the five _STRICT ones; per the constructor
     * doc, true means exceptions are not thrown.
     */
    private final Boolean isSkipError;


    /**
     * 构造赋值
     * @param algorithm 加密算法
     * @param isSkipError true：非严格模式，异常不抛出；false：严格模式，异常抛出
     */
    SecretAlgorithm(String algorithm, Boolean isSkipError) {
        this.encryptAlgorithm = algorithm;
        this.isSkipError = isSkipError;
    }

    public String getEncryptAlgorithm() {
        return encryptAlgorithm;
    }

    public Boolean getIsSkipError() {
        return isSkipError;
    }
}
