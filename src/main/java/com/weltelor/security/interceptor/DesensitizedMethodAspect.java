/*
 * Masks string values in what a Spring bean method annotated with DesensitizedMethod returns,
 * after the method has run. around reads the DesensitizedUnit list from the annotation and turns
 * plain objects and collections into fastjson maps and arrays. processMap, processField and
 * applySensitiveRule then walk these recursively, replacing each String whose key equals a unit's
 * field. Map results are changed in place, while plain objects and collections come back as new
 * copies.
 */
package com.weltelor.security.interceptor;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.weltelor.security.annotation.DesensitizedMethod;
import com.weltelor.security.annotation.DesensitizedUnit;
import com.weltelor.security.enums.DesensitizedMode;
import com.weltelor.security.exception.DataSecurityException;
import com.weltelor.security.util.DesensitizeUtil;
import com.weltelor.security.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 自定义方法的脱敏切面
 */
@Aspect
@Component
public class DesensitizedMethodAspect {

    private static final Logger log = LoggerFactory.getLogger(DesensitizedMethodAspect.class);

    @Around("@annotation(com.weltelor.security.annotation.DesensitizedMethod)")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        // The target runs first, so its exceptions propagate unchanged and masking touches only
        // its return value.
        Object result = joinPoint.proceed();
        if (result == null) {
            return null;
        }

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        DesensitizedMethod desensitize = method.getAnnotation(DesensitizedMethod.class);
        DesensitizedUnit[] units = new DesensitizedUnit[0];
        if (desensitize != null) {
            units = desensitize.value();
        }

        if (units.length == 0) {
            return result;
        }

        // A Map result is masked in place, so the caller gets the same map with its values
        // replaced.
        if (result instanceof Map) {
            processMap((Map) result, units);
        }

        if (ReflectionUtils.isPlainObject(result)) {
            // A plain object round-trips through JSON: it is masked as a Map, then rebuilt as a
            // new instance of its own class from the masked JSON.
            Map parsed = JSONObject.parseObject(JSONObject.toJSONString(result), Map.class);
            processMap(parsed, units);

            result = JSONObject.parseObject(JSONObject.toJSONString(parsed), result.getClass());
        }

        // A collection is replaced by a JSONArray of its elements' JSON form, so the caller gets
        // maps or scalars instead of the original element objects, and only map elements are
        // masked.
        if (result instanceof Collection) {
            Collection<?> collList = (Collection<?>) result;
            JSONArray jsonArr = JSONArray.parseArray(JSONArray.toJSONString(collList));
            for (Object item : jsonArr) {
                if (item instanceof Map) {
                    processMap((Map<String, Object>) item, units);
                }
            }
            result = jsonArr;
        }
        return result;
    }

    /**
     * 处理map数据
     *
     * @param map
     * @param units
     */
    private void processMap(Map<String, Object> map, DesensitizedUnit[] units) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            processField(entry, units);
        }
    }

    private void processField(Map.Entry<String, Object> entry, DesensitizedUnit[] units) {
        // Maps and collections of maps are walked at any depth, so a unit's field matches that key
        // wherever it appears; strings held directly in a collection have no key and are never
        // masked.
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

    private void applySensitiveRule(Map.Entry<String, Object> entry, DesensitizedUnit[] units) {
        try {
            // Every unit is checked, so two units naming the same field apply in turn, the second
            // working on the already masked value.
            for (DesensitizedUnit unit : units) {
                if (StringUtils.equals(unit.field(), entry.getKey())) {
                    //取模式
                    DesensitizedMode desensitizedMode = unit.mode();

                    if (DesensitizedMode.defaultMode == desensitizedMode) {
                        int front = unit.front();
                        int tail = unit.tail();

                        // A negative front or tail turns a defaultMode unit into a no-op, e.g.
                        // front -1 leaves the value unchanged.
                        if (front >= 0 && tail >= 0) {
                            entry.setValue(DesensitizeUtil.desensitized(entry.getValue().toString(), front, tail));
                        }
                    } else {
                        entry.setValue(DesensitizeUtil.desensitizedByMode(desensitizedMode, entry.getValue().toString()));
                    }
                }
            }
        } catch (Exception e) {
            // The cause is only logged; the caller sees a generic DataSecurityException.
            log.error("字段脱敏发生错误", e);
            throw new DataSecurityException("字段脱敏异常");
        }
    }
}
