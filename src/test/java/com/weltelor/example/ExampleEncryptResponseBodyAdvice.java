package com.weltelor.example;

import com.weltelor.security.interceptor.EncryptResponseBodyAdvice;

import org.springframework.web.bind.annotation.ControllerAdvice;

/**
 * The application's own response encryption for {@code @EncryptRequest} methods: with it, the
 * library's {@link EncryptResponseBodyAdvice} stays unregistered. Overriding
 * {@code isNeedDesensitized} decides when the units are masked.
 */
@ControllerAdvice
public class ExampleEncryptResponseBodyAdvice extends EncryptResponseBodyAdvice {
}
