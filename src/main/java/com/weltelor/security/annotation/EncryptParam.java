/*
 * Parameter annotation kept at runtime; value has no default, so every use must name the
 * parameter.
 */
package com.weltelor.security.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface EncryptParam {
  /**
   * mybatis xml 中定义的参数的名称
   */
  String value();
}
