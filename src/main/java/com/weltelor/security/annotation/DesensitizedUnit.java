package com.weltelor.security.annotation;

import com.weltelor.security.enums.DesensitizedMode;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 脱敏信息配置
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface DesensitizedUnit {
    /**
     * 字段名
     */
    String field();

    /**
     * 脱敏策略
     */
    DesensitizedMode mode() default DesensitizedMode.defaultMode;

    /**
     * 前几位不脱敏
     */
    int front() default 0;

    /**
     * 后几位不脱敏
     */
    int tail() default 0;
}
