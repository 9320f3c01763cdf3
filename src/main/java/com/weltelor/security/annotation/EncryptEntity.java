/*
 * Type-level annotation kept at runtime with one flag, autoMark, which is false unless set.
 */
package com.weltelor.security.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EncryptEntity {

    boolean autoMark() default false;

}
