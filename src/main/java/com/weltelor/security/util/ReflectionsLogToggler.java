/*
 * Temporarily silences the static log field of org.reflections.Reflections by reflection.
 * initialize looks up that field once and makes it accessible, clearing its final bit through
 * Field's modifiers field when it is final. disableLogging saves the current logger and sets the
 * field to null, and restoreLogging puts the saved logger back. The static flags isInitialized and
 * isLogDisabled make a repeated disable or restore do nothing, and executeSilently brackets one
 * operation with the two calls.
 */
package com.weltelor.security.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.reflections.Reflections;

/**
 * 用于动态控制Reflections日志输出的工具类
 * 通过反射机制在运行时临时禁用或启用org.reflections.Reflections的日志输出
 */
public class ReflectionsLogToggler {

    /**
     * Resolved once by initialize and reused by every later disable and restore.
     */
    private static Field logField;
    /**
     * Holds the logger taken out of the field until restoreLogging puts it back.
     */
    private static Object originalLog;
    private static boolean isLogDisabled = false;
    private static boolean isInitialized = false;

    /**
     * 初始化反射相关字段
     */
    private static synchronized void initialize() {
        if (!isInitialized) {
            try {
                logField = Reflections.class.getDeclaredField("log");
                logField.setAccessible(true);

                // 移除final修饰符，仅在字段为final时需要（JDK 12起Field.modifiers不可反射访问）
                if (Modifier.isFinal(logField.getModifiers())) {
                    Field modifiersField = Field.class.getDeclaredField("modifiers");
                    modifiersField.setAccessible(true);
                    modifiersField.setInt(logField, logField.getModifiers() & ~Modifier.FINAL);
                }

                isInitialized = true;
            } catch (Exception e) {
                // On failure isInitialized stays false, so the next call tries again.
                throw new RuntimeException("无法初始化Reflections日志访问器", e);
            }
        }
    }

    /**
     * 禁用Reflections的日志输出
     */
    public static void disableLogging() {
        try {
            if (!isInitialized) {
                initialize();
            }

            // The guard keeps a second disable from overwriting the saved logger with the null
            // already in the field.
            if (!isLogDisabled) {
                // 保存原始日志对象
                originalLog = logField.get(null);
                // 设置为null来禁用日志
                logField.set(null, null);
                isLogDisabled = true;
            }
        } catch (Exception e) {
            throw new RuntimeException("无法禁用Reflections日志", e);
        }
    }

    /**
     * 恢复Reflections的日志输出
     */
    public static void restoreLogging() {
        try {
            if (!isInitialized) {
                // Before initialization nothing has been saved, so there is nothing to restore.
                return;
            }

            if (isLogDisabled) {
                // 恢复原始日志对象
                logField.set(null, originalLog);
                isLogDisabled = false;
            }
        } catch (Exception e) {
            throw new RuntimeException("无法恢复Reflections日志", e);
        }
    }

    /**
     * 在不想被打印的日志的地方执行方法
     * @param operation 要执行的操作
     * @param <T> 操作的返回类型
     * @return 操作执行结果
     */
    public static synchronized <T> T executeSilently(ReflectionsOperation<T> operation) {
        // Only this method and initialize hold the class lock; direct calls to disableLogging and
        // restoreLogging do not take it.
        disableLogging();
        try {
            return operation.execute();
        } finally {
            // Runs even when the operation throws, so the logger is put back either way.
            restoreLogging();
        }
    }

    /**
     * 函数式接口，用于表示需要执行的Reflections操作
     * @param <T> 返回类型
     */
    @FunctionalInterface
    public interface ReflectionsOperation<T> {
        T execute();
    }
}
