/*
 * Masks fields in the REST response body of controller methods annotated with DesensitizedRequest,
 * just before the message converter writes it. supports leaves out methods that also carry
 * EncryptController or EncryptRequest. beforeBodyWrite re-parses the body into fastjson maps and
 * arrays, then processMap, processField and applySensitiveRule replace String values whose key
 * matches a DesensitizedUnit field. Subclasses can switch masking off per call by overriding
 * isNeedDesensitized.
 */
package com.weltelor.security.interceptor;

import com.alibaba.fastjson2.JSON;
import com.weltelor.security.annotation.ConditionalOnNoSubclass;
import com.weltelor.security.annotation.DesensitizedRequest;
import com.weltelor.security.annotation.DesensitizedUnit;
import com.weltelor.security.annotation.EncryptController;
import com.weltelor.security.annotation.EncryptRequest;
import com.weltelor.security.enums.DesensitizedMode;
import com.weltelor.security.exception.DataSecurityException;
import com.weltelor.security.util.DesensitizeUtil;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * restful返回值统一脱敏的切面
 */
@ControllerAdvice
@ConditionalOnNoSubclass(DesensitizedResponseBodyAdvice.class)
public class DesensitizedResponseBodyAdvice implements ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(DesensitizedResponseBodyAdvice.class);

    /**
     * The encryption annotations are checked first, so a method with one of them and
     * DesensitizedRequest is not masked here; only annotations on the method are read, not on the
     * controller class.
     */
    @Override
    public boolean supports(MethodParameter returnType, Class converterType) {
        //有EncryptController或EncryptRequest注解时不在此处理，否则看是否有脱敏注解
        if (returnType.hasMethodAnnotation(EncryptController.class) || returnType.hasMethodAnnotation(EncryptRequest.class)) {
            return false;
        }

        return returnType.getMethodAnnotation(DesensitizedRequest.class) != null;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        if (body == null) {
            return null;
        }
        DesensitizedRequest desensitizedRequest = returnType.getMethodAnnotation(DesensitizedRequest.class);
        // Starting from an empty array keeps units non-null, even though supports has already
        // required DesensitizedRequest.
        DesensitizedUnit[] units = new DesensitizedUnit[0];
        if (desensitizedRequest != null) {
            units = desensitizedRequest.value();
        }

        Object result = null;

        try {
            // When masking applies, the body is converted through fastjson to a Map, a list or a
            // scalar, and the masked Map or list is returned (the fields of a list's objects are
            // masked). Otherwise the body is returned as it is, for the converter.
            if (units.length > 0 && isNeedDesensitized()) {
                // Serializing and re-parsing gives a fresh map or list, so the controller's own
                // object is never modified.
                Object dealResult = JSON.parse(JSON.toJSONString(body));
                // The root is wrapped in an entry with a null key so processField can dispatch on
                // its type; because that key is null, a body that is a bare string is never
                // masked.
                processField(new AbstractMap.SimpleEntry<>(null, dealResult), units);
                result = dealResult;
            } else {
                result = body;
            }
        } catch (Exception e) {
            // The try also covers the DataSecurityException thrown by applySensitiveRule, so any
            // failure ends with the body's toString text being written, not with an exception.
            log.error("结果转json出错", e);
            result = body.toString();
        }

        return result;
    }

    /**
     * 是否需要脱敏，方便子类扩展定义哪些情况不需要脱敏
     *
     * @return
     */
    protected boolean isNeedDesensitized() {
        // Subclass hook; returning false sends that response body out unmasked.
        return true;
    }

    /**
     * 处理map脱敏
     *
     * @param map
     * @param units
     * @return
     */
    private Map<String, Object> processMap(Map<String, Object> map, DesensitizedUnit[] units) {
        // Entries change through setValue, so the map is updated in place and the returned map is
        // the same instance.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            processField(entry, units);
        }
        return map;
    }

    private void processField(Map.Entry<String, Object> entry, DesensitizedUnit[] units) {
        // Maps and collections of maps are walked at any depth; a String is masked only when it
        // sits under a non-null key.
        if (entry.getValue() instanceof Map) {
            processMap((Map<String, Object>) entry.getValue(), units);
        } else if (entry.getValue() instanceof Collection) {
            Collection<Object> valList = (Collection<Object>) entry.getValue();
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
     * 脱敏判断
     *
     * @param entry
     * @param units
     */
    private void applySensitiveRule(Map.Entry<String, Object> entry, DesensitizedUnit[] units) {
        try {
            // Every unit whose field equals the key is applied in turn, so duplicate units stack
            // on the already masked value.
            for (DesensitizedUnit unit : units) {
                if (StringUtils.equals(unit.field(), entry.getKey())) {
                    //取模式
                    DesensitizedMode desensitizedMode = unit.mode();

                    if (DesensitizedMode.defaultMode == desensitizedMode) {
                        int front = unit.front();
                        int tail = unit.tail();

                        // A negative front or tail makes a defaultMode unit do nothing.
                        if (front >= 0 && tail >= 0) {
                            entry.setValue(DesensitizeUtil.desensitized(entry.getValue().toString(), front, tail));
                        }
                    } else {
                        entry.setValue(DesensitizeUtil.desensitizedByMode(desensitizedMode, entry.getValue().toString()));
                    }
                }
            }
        } catch (Exception e) {
            // The cause is logged here; beforeBodyWrite catches the DataSecurityException thrown
            // below.
            log.error("字段脱敏发生错误", e);
            throw new DataSecurityException("字段脱敏异常");
        }
    }
}
