/*
 * Masks the values of String fields marked @DesensitizedField on one object, in place, via
 * reflection. For defaultMode the annotation's own front and tail counts are given to
 * DesensitizeUtil.desensitized; any other mode goes to desensitizedByMode with the value. Only
 * fields declared on the object's own class are scanned, not inherited ones.
 */
package com.weltelor.security.handler;

import cn.hutool.core.util.StrUtil;

import com.weltelor.security.annotation.DesensitizedField;
import com.weltelor.security.enums.DesensitizedMode;
import com.weltelor.security.util.DesensitizeUtil;

import java.lang.reflect.Field;

/**
 *  脱敏处理器
 */
public class DesensitizedHandler {

    private DesensitizedHandler() {
    }

    /**
     * 执行脱敏逻辑
     *
     * @param paramEntity 参数实体类，返回值类
     * @throws IllegalAccessException 执行异常抛出
     */
    public static void doDesensitized(Object paramEntity) throws IllegalAccessException {

        // paramEntity must not be null; getClass would throw NullPointerException.
        Class<?> paramEntityClass = paramEntity.getClass();
        Field[] declaredFields = paramEntityClass.getDeclaredFields();
        for (Field declaredField : declaredFields) {

            // The check needs exactly String, so an annotated CharSequence or StringBuilder field
            // is skipped.
            Class<?> fieldType = declaredField.getType();
            // 仅处理字符串类型的字段
            if (String.class.equals(fieldType)) {

                boolean needDesensitized = declaredField.isAnnotationPresent(DesensitizedField.class);
                if (needDesensitized) {
                    declaredField.setAccessible(true);
                    Object paramValue = declaredField.get(paramEntity);
                    // Null, empty and whitespace-only values are left as they are.
                    if (paramValue == null || StrUtil.isBlank(paramValue.toString())) {
                        continue;
                    }

                    String paramValueStr = paramValue.toString();
                    // 找到自定义注解
                    DesensitizedField desensitizedField = declaredField.getAnnotation(DesensitizedField.class);
                    // 取脱敏模式
                    DesensitizedMode desensitizedMode = desensitizedField.mode();
                    if (DesensitizedMode.defaultMode == desensitizedMode) {
                        // 若为默认模式，则需要获取前缀和后缀的校验
                        // 校验前缀和后缀
                        int front = desensitizedField.front();
                        int tail = desensitizedField.tail();
                        // 脱敏模式是default,且前缀和后缀都检测 合法则脱敏
                        if (front >= 0 && tail >= 0) {
                            // 进行脱敏
                            declaredField.set(paramEntity, DesensitizeUtil.desensitized(paramValueStr, front, tail));
                        }
                    } else {
                        // 非默认脱敏模式，则直接进行脱敏
                        declaredField.set(paramEntity, DesensitizeUtil.desensitizedByMode(desensitizedMode, paramValueStr));
                    }
                    // Restores the accessibility flag once the value has been read and replaced.
                    declaredField.setAccessible(false);
                }
            }
        }
    }
}
