/*
 * Method-level annotation kept at runtime, holding a DesensitizedUnit array that defaults to
 * empty.
 */
package com.weltelor.security.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EncryptRequest {
  /**
   * 定义脱敏信息
   */
  DesensitizedUnit[] value() default {};
}
