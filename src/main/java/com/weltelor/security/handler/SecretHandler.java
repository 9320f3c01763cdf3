/*
 * Encrypts marked string data in MyBatis statement parameters before they reach the database, and
 * decrypts marked fields of loaded objects. Values are rewritten in place with CryptoUtil, using
 * the key and algorithm from SecretConfig. doEncrypt first handles a multi-argument ParamMap by
 * finding the mapper method named in the statement path and encrypting String or List arguments
 * tagged with EncryptParam. It then passes each map value, or the single argument, to
 * encryptByEntity. encryptByEntity and decryptByEntity choose which String fields of an
 * EncryptEntity class to process, and encryptField and decryptField read, transform and write each
 * field, leaving null and blank values untouched.
 */
package com.weltelor.security.handler;

import cn.hutool.core.util.StrUtil;

import com.weltelor.security.annotation.EncryptEntity;
import com.weltelor.security.annotation.EncryptField;
import com.weltelor.security.annotation.EncryptParam;
import com.weltelor.security.annotation.IgnoreEncryptField;
import com.weltelor.security.config.SecretConfig;
import com.weltelor.security.exception.DataSecurityException;
import com.weltelor.security.util.CryptoUtil;
import com.weltelor.security.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.binding.MapperMethod;

/**
 * 加密处理
 */
public class SecretHandler {

    /**
     * Only static methods are offered, so no instances are made.
     */
    private SecretHandler() {
    }

    /**
     * 加密操作
     *
     * @param methodPath
     * @param paramEntity
     * @param secretConfig
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     */
    public static void doEncrypt(String methodPath, Object paramEntity, SecretConfig secretConfig) throws IllegalAccessException, ClassNotFoundException {
        if (paramEntity == null) {
            return;
        }
        Class<?> paramEntityClass = paramEntity.getClass();
        // Only MyBatis's multi-argument ParamMap carries per-argument EncryptParam rules; any
        // other object goes straight to the entity pass below.
        if (paramEntityClass.equals(MapperMethod.ParamMap.class)) {
            // methodPath must be the mapper class name and method name joined by the last dot,
            // e.g. "a.b.UserMapper.selectByPhone" gives class "a.b.UserMapper" and method
            // "selectByPhone"; a path with no dot makes lastIndexOf return -1 and substring throw.
            int lastIndexOf = methodPath.lastIndexOf(".");
            Class<?> methodClass = Class.forName(methodPath.substring(0, lastIndexOf));
            String methodName = methodPath.substring(lastIndexOf + 1);
            // Methods are matched by name only, so with overloads the first one in the
            // getDeclaredMethods array is used, and the JDK gives that array no particular order.
            Method[] declaredMethods = methodClass.getDeclaredMethods();
            Method currentEncryptMethod = null;
            for (Method declaredMethod : declaredMethods) {
                if (methodName.equals(declaredMethod.getName())) {
                    currentEncryptMethod = declaredMethod;
                    break;
                }
            }

            // A method declared only on a parent interface is not among the declared methods, so
            // its arguments get no per-parameter handling here.
            if (currentEncryptMethod != null) {
                Parameter[] parameters = currentEncryptMethod.getParameters();
                for (Parameter parameter : parameters) {
                    if (parameter.isAnnotationPresent(EncryptParam.class)) {
                        Class<?> parameterType = parameter.getType();
                        EncryptParam encryptParam = parameter.getAnnotation(EncryptParam.class);
                        String encryptParamName = encryptParam.value();

                        String paramName;

                        Object paramValue;
                        // With no name in EncryptParam the Java parameter name is the key, which
                        // matches the ParamMap only when parameter names are kept in the class
                        // file; otherwise reflection reports names such as "arg0".
                        if (StrUtil.isBlank(encryptParamName)) {
                            paramName = parameter.getName();
                            paramValue = ((MapperMethod.ParamMap) paramEntity).get(parameter.getName());
                        } else {
                            // An explicit name is checked first, so a wrong name fails with a
                            // DataSecurityException that quotes it.
                            if (((MapperMethod.ParamMap) paramEntity).containsKey(encryptParamName)) {
                                paramName = encryptParamName;
                                paramValue = ((MapperMethod.ParamMap) paramEntity).get(encryptParamName);
                            } else {
                                throw new DataSecurityException("EncryptParam注解设置的参数名【" + encryptParamName + "】不在mybatis查询的参数当中，请检查！");
                            }
                        }

                        if (paramValue != null) {
                            // The declared parameter type picks the branch: exactly String is
                            // encrypted and put back under the same key, exactly List has each
                            // non-null element run through encryptByEntity, and any other type,
                            // ArrayList or Set included, is not handled here.
                            if (String.class.equals(parameterType)) {
                                if (StrUtil.isNotBlank(paramValue.toString())) {
                                    ((MapperMethod.ParamMap) paramEntity).put(paramName, CryptoUtil.encrypt(paramValue.toString(), secretConfig.getDbSecretKey(), secretConfig.getDbAlgorithm()));
                                }
                            } else if (List.class.equals(parameterType)) {
                                for (Object listObj : (List) paramValue) {
                                    if (listObj != null) {
                                        encryptByEntity(listObj, secretConfig);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // An identity set removes repeats, so one entity stored under several ParamMap keys (for
        // example "param1" and a named key) is encrypted only once, not twice, while two distinct
        // entities that are equal are each encrypted.
        Set<Object> objectSet = Collections.newSetFromMap(new IdentityHashMap<>());

        // Any Map, ParamMap included, contributes its values, so entity arguments are encrypted
        // here; String values and lists pass through encryptByEntity unchanged because their
        // classes carry no EncryptEntity.
        if (paramEntity instanceof Map) {
            Collection<?> values = ((Map) paramEntity).values();
            objectSet.addAll(values);
        } else {
            objectSet.add(paramEntity);
        }

        // Entities are overwritten in place, so after this call the caller's objects hold cipher
        // text instead of the plain values.
        for (Object entity : objectSet) {
            encryptByEntity(entity, secretConfig);
        }
    }

    /**
     * 解密
     *
     * @param paramEntity
     * @param secretConfig
     * @throws IllegalAccessException
     */
    public static void doDecrypt(Object paramEntity, SecretConfig secretConfig) throws IllegalAccessException {
        if (paramEntity == null) {
            return;
        }
        // Only the object itself is examined; a collection passed in returns early in
        // decryptByEntity because its class has no EncryptEntity.
        decryptByEntity(paramEntity, secretConfig);
    }

    /**
     * 按照实体加密
     *
     * @param paramEntity
     * @param secretConfig
     * @throws IllegalAccessException
     */
    public static void encryptByEntity(Object paramEntity, SecretConfig secretConfig) throws IllegalAccessException {
        if (paramEntity == null) {
            return;
        }
        Class<?> paramEntityClass = paramEntity.getClass();

        // Returning for classes without EncryptEntity is what lets strings, lists and maps be
        // passed in harmlessly.
        boolean needEncryptEntity = paramEntityClass.isAnnotationPresent(EncryptEntity.class);
        if (!needEncryptEntity) {
            return;
        }

        // autoMark true means opt-out, where every String field is processed unless marked
        // IgnoreEncryptField; false means opt-in, where only String fields marked EncryptField are
        // processed.
        boolean autoMark = paramEntityClass.getAnnotation(EncryptEntity.class).autoMark();

        List<Field> declaredFields = ReflectionUtils.getAllFields(paramEntityClass);
        if (autoMark) {
            for (Field declaredField : declaredFields) {
                Class<?> fieldType = declaredField.getType();
                // Only fields declared as String are handled in either mode, so EncryptField on a
                // field of another type has no effect.
                if (!String.class.equals(fieldType)) {
                    continue;
                }

                boolean ignoreEncrypt = declaredField.isAnnotationPresent(IgnoreEncryptField.class);
                //不需要加密
                if (ignoreEncrypt) {
                    continue;
                }
                encryptField(paramEntity, secretConfig, declaredField);
            }
        } else {
            for (Field declaredField : declaredFields) {
                Class<?> fieldType = declaredField.getType();
                if (!String.class.equals(fieldType)) {
                    continue;
                }
                boolean needEncryptField = declaredField.isAnnotationPresent(EncryptField.class);
                if (!needEncryptField) {
                    continue;
                }

                encryptField(paramEntity, secretConfig, declaredField);
            }
        }
    }

    /**
     * Selects fields by exactly the same rules as encryptByEntity, so the fields encrypted on the
     * way in are the ones decrypted on the way out; the two rule sets must be changed together.
     */
    private static void decryptByEntity(Object paramEntity, SecretConfig secretConfig) throws IllegalAccessException {
        if (paramEntity == null) {
            return;
        }
        Class<?> paramEntityClass = paramEntity.getClass();

        boolean needEncryptEntity = paramEntityClass.isAnnotationPresent(EncryptEntity.class);
        if (!needEncryptEntity) {
            return;
        }

        boolean autoMark = paramEntityClass.getAnnotation(EncryptEntity.class).autoMark();

        List<Field> declaredFields = ReflectionUtils.getAllFields(paramEntityClass);
        if (autoMark) {
            for (Field declaredField : declaredFields) {
                Class<?> fieldType = declaredField.getType();
                if (!String.class.equals(fieldType)) {
                    continue;
                }

                boolean ignoreEncrypt = declaredField.isAnnotationPresent(IgnoreEncryptField.class);
                //不需要加密
                if (ignoreEncrypt) {
                    continue;
                }
                decryptField(paramEntity, secretConfig, declaredField);
            }
        } else {
            for (Field declaredField : declaredFields) {
                Class<?> fieldType = declaredField.getType();
                if (!String.class.equals(fieldType)) {
                    continue;
                }
                boolean needEncryptField = declaredField.isAnnotationPresent(EncryptField.class);
                if (!needEncryptField) {
                    continue;
                }

                decryptField(paramEntity, secretConfig, declaredField);
            }
        }
    }

    private static void encryptField(Object paramEntity, SecretConfig secretConfig, Field declaredField) throws IllegalAccessException {
        if (paramEntity == null) {
            return;
        }
        declaredField.setAccessible(true);
        Object paramValue = declaredField.get(paramEntity);
        if (paramValue != null) {
            //不为空值才加密
            if (StrUtil.isNotBlank(paramValue.toString())) {
                // The field takes whatever CryptoUtil.encrypt returns for its current text, so a
                // second pass over the same object would encrypt the already encrypted value;
                // doEncrypt's identity set prevents such repeats.
                declaredField.set(paramEntity, CryptoUtil.encrypt(paramValue.toString(), secretConfig.getDbSecretKey(), secretConfig.getDbAlgorithm()));
                declaredField.setAccessible(false);
            }
        }
    }

    private static void decryptField(Object paramEntity, SecretConfig secretConfig, Field declaredField) throws IllegalAccessException {
        if (paramEntity == null) {
            return;
        }
        declaredField.setAccessible(true);
        Object paramValue = declaredField.get(paramEntity);
        if (paramValue != null) {
            //不为空值才解密
            if (StrUtil.isNotBlank(paramValue.toString())) {
                try {
                    // Uses the same key and algorithm as encryptField, so both must match what was
                    // in effect when the data was written.
                    declaredField.set(paramEntity, CryptoUtil.decrypt(paramValue.toString(), secretConfig.getDbSecretKey(), secretConfig.getDbAlgorithm()));
                } catch (Exception e) {
                    // A failure from CryptoUtil becomes a DataSecurityException that carries only
                    // the original message, not the original exception.
                    throw new DataSecurityException("解密失败，异常信息为【" + e.getMessage() + "】，请联系管理员");
                }
                declaredField.setAccessible(false);
            }
        }
    }
}
