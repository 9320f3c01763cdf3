/*
 * Reflection helpers: one tells whether an object is a user-defined bean worth walking field by
 * field, the other collects its instance fields up the class hierarchy.
 */
package com.weltelor.security.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 反射工具
 */
public class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * 是否为普通对象：非空，且不是Map、集合、数组、枚举，也不是String、Number、Date等java.*类型
     */
    public static boolean isPlainObject(Object obj) {
        if (obj == null || obj instanceof Map || obj instanceof Collection || obj instanceof Enum) {
            return false;
        }
        // Any class whose name starts with java., such as String, Integer or Date, counts as a
        // value rather than a bean.
        return !obj.getClass().isArray() && !obj.getClass().getName().startsWith("java.");
    }

    /**
     * 取类及其父类声明的全部实例字段
     */
    public static List<Field> getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Walks from the class up to, but excluding, Object; subclass fields come first, and a
        // shadowed name appears once per declaring class.
        for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
