/*
 * Type-level annotation, kept at runtime, carrying an array of DesensitizedUnit entries that is
 * empty unless given.
 */
package com.weltelor.security.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EncryptController {

    /**
     * 定义脱敏信息
     */
    DesensitizedUnit[] value() default {};
}
