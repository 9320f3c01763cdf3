/*
 * Encrypts the JSON response of every handler in a class annotated with @EncryptController,
 * masking the string fields listed on that class annotation before encryption. supports() takes
 * this class-level path and leaves methods annotated with @EncryptRequest or @DesensitizedRequest
 * out. beforeBodyWrite serializes with the mapper borrowed from EncryptResponseBodyAdvice and
 * rewrites the parsed maps and lists through processField, processMap and applySensitiveRule. It
 * then encrypts the JSON with the SecretConfig keys.
 */
package com.weltelor.security.interceptor;

import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson2.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weltelor.security.annotation.ConditionalOnNoSubclass;
import com.weltelor.security.annotation.DesensitizedRequest;
import com.weltelor.security.annotation.DesensitizedUnit;
import com.weltelor.security.annotation.EncryptController;
import com.weltelor.security.annotation.EncryptRequest;
import com.weltelor.security.config.SecretConfig;
import com.weltelor.security.constant.SecurityConstants;
import com.weltelor.security.enums.DesensitizedMode;
import com.weltelor.security.exception.DataSecurityException;
import com.weltelor.security.util.CryptoUtil;
import com.weltelor.security.util.DesensitizeUtil;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 增强用 @EncryptController 标注的 Controller 层进行加密响应
 */
@RestControllerAdvice
@ConditionalOnNoSubclass(EncryptRestControllerAdvice.class)
@Order(Ordered.LOWEST_PRECEDENCE)
public class EncryptRestControllerAdvice implements ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(EncryptRestControllerAdvice.class);

    // Long 和 Date 的序列化与 EncryptResponseBodyAdvice 相同
    private static final ObjectMapper objectMapper = EncryptResponseBodyAdvice.objectMapper;

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // 排除指定注解的加解密请求
        if(returnType.hasMethodAnnotation(EncryptRequest.class) || returnType.hasMethodAnnotation(DesensitizedRequest.class)){
            return false;
        }
        // 检查请求头中是否包含了 Feign-Client-Call
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Without a request bound to the thread, only the annotations decide.
        if (attributes != null) {
            HttpServletRequest request = attributes.getRequest();
            if ("true".equals(request.getHeader(SecurityConstants.FEIGN_CLIENT_CALL))) {
                return false;
            }
        }

        // Checks the class, not the method, so a method-level @EncryptController alone does not
        // select this advice.
        return returnType.getContainingClass().isAnnotationPresent(EncryptController.class);
    }

    @Override
    public Object beforeBodyWrite(Object body,
                                  MethodParameter returnType,
                                  MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request,
                                  ServerHttpResponse response) {
        // Null bodies skip encryption and stay null.
        if(body == null){
            return null;
        }
        SecretConfig secretConfig = null;
        try{
            // A missing SecretConfig bean downgrades to sending the body unencrypted, with a
            // warning logged.
            secretConfig = SpringUtil.getBean(SecretConfig.class);
        }catch (Exception e){
            log.warn("秘钥未配置，返回结果加密放行");
            return body;
        }

        // Masking units come from the class annotation and are shared by all methods of the
        // controller; an empty value() means encryption only.
        EncryptController encryptController = returnType.getContainingClass().getAnnotation(EncryptController.class);
        DesensitizedUnit[] units = new DesensitizedUnit[0];
        if(encryptController != null){
            units = encryptController.value();
        }
        String json = null;
        try {
            // Serializing first gives Long values as strings and formatted dates; masking then
            // edits a fastjson copy.
            json = objectMapper.writeValueAsString(body);

            // 给字段脱敏：对象，或列表中的每个对象
            if(units.length > 0 && isNeedDesensitized()){
                Object dealResult = JSON.parse(json);
                // Because the root key is null, a top-level string body such as "abc" reaches
                // encryption unmasked.
                processField(new AbstractMap.SimpleEntry<>(null, dealResult), units);
                json = objectMapper.writeValueAsString(dealResult);
            }

        }catch (Exception e){
            // Reached on a Jackson failure or on DataSecurityException from masking; the body's
            // toString() is then encrypted in place of JSON.
            log.error("结果转json出错", e);
            json = body.toString();
        }

        // Uses the req-prefixed key, IV and algorithm from SecretConfig; the encrypted result
        // replaces the body.
        return CryptoUtil.encrypt(json, secretConfig.getReqSecretKey(), secretConfig.getReqSecretIV(), secretConfig.getReqAlgorithm());

    }

    /**
     * 判断是否需要脱敏
     */
    protected boolean isNeedDesensitized(){
        // Overridable switch: masking runs whenever units exist, unless a subclass returns false.
        return true;
    }

    /**
     * fastjson's map extends LinkedHashMap, so setValue on these entries writes straight into the
     * map.
     */
    private Map<String,Object> processMap(Map<String,Object> map, DesensitizedUnit[] units) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            processField(entry, units);
        }
        return map;
    }

    private void processField(Map.Entry<String, Object> entry, DesensitizedUnit[] units) {

        // A key matches at any depth; for example, a unit for "phone" masks both {"phone":..} and
        // {"user":{"phone":..}}.
        if (entry.getValue() instanceof Map) {
            processMap((Map<String,Object>) entry.getValue(), units);
        } else if (entry.getValue() instanceof Collection) {
            Collection valList = (Collection) entry.getValue();
            for (Object valItem : valList) {
                if (valItem instanceof Map) {
                    processMap((Map<String, Object>) valItem, units);
                }
            }
        } else {
            // Only String values are masked; a number such as 5 under a matching key stays 5.
            if (entry.getValue() instanceof String && entry.getKey() != null) {
                applySensitiveRule(entry, units);
            }
        }
    }

    /**
     * 应用敏感规则
     */
    private void applySensitiveRule(Map.Entry<String, Object> entry, DesensitizedUnit[] units) {
        try {
            for (DesensitizedUnit unit : units) {

                // StringUtils.equals is null-safe and case-sensitive, so "Phone" does not match a
                // unit for "phone".
                if(StringUtils.equals(unit.field(), entry.getKey())){

                    DesensitizedMode desensitizedMode = unit.mode();

                    if(DesensitizedMode.defaultMode == desensitizedMode){

                        int front = unit.front();
                        int tail = unit.tail();

                        // For example, front 3 and tail 4 are passed to DesensitizeUtil, while -1
                        // for either skips this unit.
                        if(front >= 0 && tail >= 0){
                            entry.setValue(DesensitizeUtil.desensitized(entry.getValue().toString(), front, tail));
                        }
                    }else{
                        // Non-default modes use only the mode; front and tail are ignored.
                        entry.setValue(DesensitizeUtil.desensitizedByMode(desensitizedMode, entry.getValue().toString()));
                    }

                }
            }
        }catch (Exception e){
            log.error("字段脱敏发生错误", e);
            // Converts any masking error into DataSecurityException, which the catch in
            // beforeBodyWrite turns into the toString() fallback.
            throw new DataSecurityException("字段脱敏异常");
        }
    }

}
