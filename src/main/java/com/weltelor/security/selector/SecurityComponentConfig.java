/*
 * Spring configuration that registers every component found under com.weltelor.security;
 * EnableDataSecurity imports it.
 */
package com.weltelor.security.selector;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = "com.weltelor.security")
public class SecurityComponentConfig {
}
