/*
 * Spring conditional annotation for types and bean methods: NoSubclassCondition decides whether
 * the annotated element is registered, judging by the class given in value.
 */
package com.weltelor.security.annotation;

import com.weltelor.security.config.NoSubclassCondition;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(NoSubclassCondition.class)
public @interface ConditionalOnNoSubclass {
    // Required; the condition loads this class by name, so it must be on the classpath.
    Class<?> value();
}
