package com.weltelor.security.annotation;

import com.weltelor.security.enums.DesensitizedMode;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 返回响应参数字段脱敏功能
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DesensitizedField {
    /**
     * 默认脱敏策略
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
