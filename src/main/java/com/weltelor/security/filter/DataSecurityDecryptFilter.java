/*
 * Servlet filter, ordered first, that decides per request whether the body must pass through
 * EncryptHttpServletRequest. Multipart uploads, handlers without a decrypt annotation and requests
 * with the Feign header set to "true" pass through unchanged, in that order. Otherwise the request
 * is wrapped with the SecretConfig bean and the wrapper continues down the chain. A failed handler
 * lookup or wrapper construction ends the request with a JSON error body instead of calling the
 * chain.
 */
package com.weltelor.security.filter;

import cn.hutool.extra.spring.SpringUtil;

import com.weltelor.security.config.SecretConfig;
import com.weltelor.security.constant.SecurityConstants;
import com.weltelor.security.util.RequestFilterUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 请求解密前置条件
 */
@WebFilter
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class DataSecurityDecryptFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(DataSecurityDecryptFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        Filter.super.init(filterConfig);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // The casts assume an HTTP container; any other request type raises ClassCastException
        // here.
        HttpServletRequest req = (HttpServletRequest)servletRequest;
        HttpServletResponse rsp = (HttpServletResponse)servletResponse;

        String contentType = req.getContentType();
        // 上传文件，不解密
        if(contentType!=null && contentType.startsWith("multipart/")){
            filterChain.doFilter(req, rsp);
            return;
        }

        // 以下流程解密请求参数
        RequestMappingHandlerMapping handlerMapping = SpringUtil.getBean(RequestMappingHandlerMapping.class);
        // getHandler returns null when no mapping matches, and that null is handed as is to
        // hasDecryptAnnotation.
        HandlerExecutionChain handler = null;
        try {
            handler = handlerMapping.getHandler(req);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The chain is not called after this, so the request stops at the filter.
            errorReturn(rsp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            return;
        }

        /*
        接口无注解请求，直接放行
         */
        boolean hasDecryptAnnotation  = RequestFilterUtil.hasDecryptAnnotation(handler);
        if (!hasDecryptAnnotation) {
            filterChain.doFilter(req, rsp);
            return;
        }
        /*
        Feign调用，直接放行
         */
        String feignHeader = req.getHeader(SecurityConstants.FEIGN_CLIENT_CALL);
        // StringUtils.equals is null-safe, so a missing header is not a Feign call; only the exact
        // lowercase "true" matches, "TRUE" does not.
        boolean isFeignCall = StringUtils.equals(feignHeader, "true");
        if (isFeignCall) {
            filterChain.doFilter(req, rsp);
            return;
        }

        EncryptHttpServletRequest encryptRequest;
        try {
            // The bean lookup sits inside the try, so a missing SecretConfig bean, like a failing
            // wrapper constructor, ends in the JSON error reply instead of propagating.
            SecretConfig secretConfig = SpringUtil.getBean(SecretConfig.class);
            encryptRequest = new EncryptHttpServletRequest(req, secretConfig);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorReturn(rsp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            return;
        }

        // The wrapped request goes on with the original, unwrapped response.
        filterChain.doFilter(encryptRequest, servletResponse);
    }

    @Override
    public void destroy() {
        Filter.super.destroy();
    }

    /**
     * Builds the body by hand with String.format; the code goes into the JSON body only.
     */
    private void errorReturn(HttpServletResponse httpServletResponse,Integer code, String message) throws IOException {
        httpServletResponse.setCharacterEncoding("UTF-8");
        httpServletResponse.setContentType("application/json;charset=utf-8");
        PrintWriter out = httpServletResponse.getWriter();
        // 转义反斜杠和双引号，保证输出为合法JSON
        String safeMessage = message == null ? null : message.replace("\\", "\\\\").replace("\"", "\\\"");
        String dataStr = String.format("{\"code\":%d,\"message\":\"%s\"}", code, safeMessage);
        out.write(dataStr);
        out.flush();
        // Closing the writer commits the response, so nothing further can be written to it.
        out.close();
    }
}
