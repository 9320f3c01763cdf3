/*
 * Encrypts the JSON response of handler methods annotated with @EncryptRequest, and first masks
 * the string fields named in that annotation. supports() picks which calls this advice handles.
 * beforeBodyWrite then serializes the body with the static Jackson mapper and parses the result
 * into fastjson maps and lists. It rewrites matching values in place through processField,
 * processMap and applySensitiveRule, serializes again, and encrypts with keys from SecretConfig.
 * The static mapper is also shared with EncryptRestControllerAdvice.
 */
package com.weltelor.security.interceptor;

import cn.hutool.core.date.DateUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson2.JSON;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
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

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Date;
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
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
@ConditionalOnNoSubclass(EncryptResponseBodyAdvice.class)
@Order(Ordered.LOWEST_PRECEDENCE)
public class EncryptResponseBodyAdvice implements ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(EncryptResponseBodyAdvice.class);

    /**
     * Package-private so EncryptRestControllerAdvice reuses the same serializers; the static block
     * configures it once, before any request can use it.
     */
    static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        SimpleModule module = new SimpleModule();
        // Example: 42L is written as "42", so after the fastjson re-parse it reaches processField
        // as a String and is masked like text if a unit names its key.
        module.addSerializer(Long.class, ToStringSerializer.instance); // 所有 Long 类型序列化为字符串
        module.addSerializer(Date.class, new JsonSerializer<Date>() { // 所有 Date 类型序列化为日期字符串
            @Override
            public void serialize(Date value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeString(DateUtil.format(value, "yyyy-MM-dd HH:mm:ss"));
            }
        });
        objectMapper.registerModule(module);
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // 排除指定注解的请求
        if(returnType.hasMethodAnnotation(EncryptController.class) || returnType.hasMethodAnnotation(DesensitizedRequest.class)){
            return false;
        }
        // 检查请求头中是否包含了 Feign-Client-Call
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Null when no request is bound to the current thread; the header check is then skipped
        // and only the annotations decide.
        if (attributes != null) {
            HttpServletRequest request = attributes.getRequest();
            // Only the exact value "true" opts out; a missing header or any other value leaves the
            // decision to the annotation test.
            if ("true".equals(request.getHeader(SecurityConstants.FEIGN_CLIENT_CALL))) {
                return false;
            }
        }
        return returnType.getMethodAnnotation(EncryptRequest.class) != null;
    }

    @Override
    public Object beforeBodyWrite(Object body,
                                  MethodParameter returnType,
                                  MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request,
                                  ServerHttpResponse response) {
        // A null body is returned as null and nothing is encrypted.
        if(body == null){
            return null;
        }
        SecretConfig secretConfig = null;
        try{
            // If the SecretConfig bean cannot be fetched, the exception is swallowed and the plain
            // body is sent unencrypted instead of the request failing.
            secretConfig = SpringUtil.getBean(SecretConfig.class);
        }catch (Exception e){
            log.warn("秘钥未配置，返回结果加密放行");
            return body;
        }

        // supports already required this annotation; the empty default array keeps masking off if
        // it were absent.
        EncryptRequest encryptRequest = returnType.getMethodAnnotation(EncryptRequest.class);
        DesensitizedUnit[] units = new DesensitizedUnit[0];
        if(encryptRequest != null){
            units = encryptRequest.value();
        }
        String json = null;
        try {
            // This first pass applies the Long and Date serializers; masking then edits the parsed
            // copy, so the caller's body object is not modified.
            json = objectMapper.writeValueAsString(body);

            // 给字段脱敏：对象，或列表中的每个对象
            if(units.length > 0 && isNeedDesensitized()){
                // fastjson turns JSON objects into Maps and arrays into Collections, which are the
                // only shapes processField descends into.
                Object dealResult = JSON.parse(json);
                // The root is wrapped in an entry with a null key, so a body that is itself a
                // plain string is not masked; only values under a named key are.
                processField(new AbstractMap.SimpleEntry<>(null, dealResult), units);
                json = objectMapper.writeValueAsString(dealResult);
            }

        }catch (Exception e){
            // Reached on any serialization error, and also on the unchecked DataSecurityException
            // from masking; body.toString() is then encrypted instead of JSON.
            log.error("结果转json出错", e);
            json = body.toString();
        }

        // The result of encryption with the req-prefixed key, IV and algorithm replaces the body
        // handed to the message converter.
        return CryptoUtil.encrypt(json, secretConfig.getReqSecretKey(), secretConfig.getReqSecretIV(), secretConfig.getReqAlgorithm());
    }

    /**
     * 判断是否需要脱敏
     */
    protected boolean isNeedDesensitized(){
        // Hook for subclasses: returning false keeps encryption but skips masking.
        return true;
    }

    /**
     * Returns the same map after its values have been rewritten in place through the entries.
     */
    private Map<String,Object> processMap(Map<String,Object> map, DesensitizedUnit[] units) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            processField(entry, units);
        }
        return map;
    }

    private void processField(Map.Entry<String, Object> entry, DesensitizedUnit[] units) {

        // Maps recurse, collections recurse into their Map elements only, and Strings under a
        // non-null key are masked; numbers, booleans and nulls are left as they are.
        if (entry.getValue() instanceof Map) {
            processMap((Map<String,Object>) entry.getValue(), units);
        } else if (entry.getValue() instanceof Collection) {
            Collection valList = (Collection) entry.getValue();
            // Strings and nested arrays directly inside a list are skipped; for example, the inner
            // array in [["x"]] is not visited.
            for (Object valItem : valList) {
                if (valItem instanceof Map) {
                    processMap((Map<String, Object>) valItem, units);
                }
            }
        } else {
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
            // Every unit whose field equals the key is applied in declaration order, so two units
            // for one field mask the already-masked value again.
            for (DesensitizedUnit unit : units) {

                if(StringUtils.equals(unit.field(), entry.getKey())){

                    DesensitizedMode desensitizedMode = unit.mode();

                    if(DesensitizedMode.defaultMode == desensitizedMode){

                        int front = unit.front();
                        int tail = unit.tail();

                        // A negative front or tail disables that default-mode unit and leaves the
                        // value unchanged.
                        if(front >= 0 && tail >= 0){
                            entry.setValue(DesensitizeUtil.desensitized(entry.getValue().toString(), front, tail));
                        }
                    }else{
                        // Non-default modes ignore front and tail and rely on the mode alone.
                        entry.setValue(DesensitizeUtil.desensitizedByMode(desensitizedMode, entry.getValue().toString()));
                    }

                }
            }
        }catch (Exception e){
            log.error("字段脱敏发生错误", e);
            // Any masking error is rethrown as DataSecurityException, which beforeBodyWrite's
            // catch turns into the toString() fallback.
            throw new DataSecurityException("字段脱敏异常");
        }
    }

}
