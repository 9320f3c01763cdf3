/*
 * Marker annotation for a configuration class. Placing it imports SecurityComponentConfig, which
 * component-scans com.weltelor.security so this library's beans are registered.
 */
package com.weltelor.security.selector;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(SecurityComponentConfig.class)
// 将config @Import到IOC容器中
public @interface EnableDataSecurity {
}
