/*
 * Decides whether a request's resolved handler asks for decryption: true when the handler is a
 * controller method carrying EncryptRequest or whose bean class carries EncryptController, and
 * false for a null chain or any other kind of handler.
 */
package com.weltelor.security.util;

import com.weltelor.security.annotation.EncryptController;
import com.weltelor.security.annotation.EncryptRequest;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;

public class RequestFilterUtil {
    private RequestFilterUtil() {}

    public static boolean hasDecryptAnnotation(HandlerExecutionChain handler) {
        if (handler == null) {
            return false;
        }
        if (handler.getHandler() instanceof HandlerMethod) {
            HandlerMethod handlerMethod = (HandlerMethod) handler.getHandler();
            return handlerMethod.getMethodAnnotation(EncryptRequest.class) != null
                || handlerMethod.getBeanType().isAnnotationPresent(EncryptController.class);
        }
        // 不是控制器方法，返回false
        return false;
    }
}
