/*
 * MVC configuration that sets request path matching to use a new AntPathMatcher together with a
 * new UrlPathHelper, in place of the matcher and helper Spring would otherwise use.
 */
package com.weltelor.security.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.util.UrlPathHelper;

@Configuration
public class PathMatchWebConfig implements WebMvcConfigurer {

    @Override
    public void configurePathMatch(PathMatchConfigurer configurer) {
        configurer.setPathMatcher(new AntPathMatcher())
                .setUrlPathHelper(new UrlPathHelper());
    }
}
