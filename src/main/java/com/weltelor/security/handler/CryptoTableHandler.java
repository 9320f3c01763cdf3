/*
 * Encrypts or decrypts, in place, the @EncryptField columns of one object or of each element of a
 * collection, looking up the entity class from a table name through EntityTableMappingHandler. The
 * entity class must carry @EncryptEntity and a SecretConfig bean must exist; otherwise data comes
 * back untouched. JSONObject data is handled key by key, using getColumnName to turn each
 * annotated field into a key and the DB key and algorithm from SecretConfig; any other object is
 * passed to SecretHandler. The two-argument variants default the key format to
 * UNDERSCORE_TO_CAMEL.
 */
package com.weltelor.security.handler;

import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.annotation.TableField;
import com.weltelor.security.annotation.EncryptEntity;
import com.weltelor.security.annotation.EncryptField;
import com.weltelor.security.config.SecretConfig;
import com.weltelor.security.util.CryptoUtil;
import com.weltelor.security.util.FieldNameConverter;
import com.weltelor.security.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 表加解密功能工具类
 */
@Component
public class CryptoTableHandler {
    private static final Logger log = LoggerFactory.getLogger(CryptoTableHandler.class);

    /**
     * Source of the table-to-entity lookup; its first use may trigger the mapping scan.
     */
    @Autowired
    private EntityTableMappingHandler entityTableMappingHandler;

    /**
     * 根据数据库表名加密数据
     * 驼峰命名法
     */
    public Object getEncryptTableData(String tableName, Object data) {
        if (data == null) {
            return null;
        }

        // Null means no entity is cached for this exact table name, so nothing is encrypted.
        Class<?> entityClass = entityTableMappingHandler.getEntityClassByTableName(tableName);
        if (entityClass == null) {
            return data;
        }

        if (ReflectionUtils.isPlainObject(data)) {
            processEncrypt(entityClass, data);
        }

        // Checked independently of the plain-object test; each element is processed against the
        // same entity class, whatever its own type.
        if (data instanceof Collection) {
            Collection<?> collection = (Collection<?>) data;
            for (Object obj : collection) {
                processEncrypt(entityClass, obj);
            }
        }

        // Returns the same reference it received; all changes are made in place.
        return data;
    }
    /**
     * 根据数据库表名加密数据
     */
    public Object getEncryptTableData(String tableName, Object data, FieldNameConverter.CaseFormat caseFormat) {
        if (data == null) {
            return null;
        }

        // Same flow as the two-argument version, except the caller's caseFormat decides how
        // @TableField values become JSON keys.
        Class<?> entityClass = entityTableMappingHandler.getEntityClassByTableName(tableName);
        if (entityClass == null) {
            return data;
        }

        if (ReflectionUtils.isPlainObject(data)) {
            processEncrypt(entityClass, data, caseFormat);
        }

        if (data instanceof Collection) {
            Collection<?> collection = (Collection<?>) data;
            for (Object obj : collection) {
                processEncrypt(entityClass, obj, caseFormat);
            }
        }

        return data;
    }
    /**
     * 处理表数据加密。根据数据库表名加密数据，直接处理传参对象
     */
    public void processEncryptTable(String tableName, Object data) {
        // The return value is dropped; callers rely on the in-place changes to data.
        getEncryptTableData(tableName,data);
    }

    /**
     * 根据数据库表名解密数据
     * 驼峰命名法
     */
    public Object getDecryptTableData(String tableName, Object data) {
        if (data == null) {
            return null;
        }

        // Unknown table names return data unchanged, as on the encrypt side.
        Class<?> entityClass = entityTableMappingHandler.getEntityClassByTableName(tableName);
        if (entityClass == null) {
            return data;
        }

        if (ReflectionUtils.isPlainObject(data)) {
            processDecrypt(entityClass, data);
        }

        if (data instanceof Collection) {
            Collection<?> collection = (Collection<?>) data;
            for (Object obj : collection) {
                processDecrypt(entityClass, obj);
            }
        }

        return data;
    }
    /**
     * 根据数据库表名解密数据
     */
    public Object getDecryptTableData(String tableName, Object data, FieldNameConverter.CaseFormat caseFormat) {
        if (data == null) {
            return null;
        }

        // Mirrors the caseFormat encrypt overload with decryption instead.
        Class<?> entityClass = entityTableMappingHandler.getEntityClassByTableName(tableName);
        if (entityClass == null) {
            return data;
        }

        if (ReflectionUtils.isPlainObject(data)) {
            processDecrypt(entityClass, data, caseFormat);
        }

        if (data instanceof Collection) {
            Collection<?> collection = (Collection<?>) data;
            for (Object obj : collection) {
                processDecrypt(entityClass, obj, caseFormat);
            }
        }

        return data;
    }
    /**
     * 处理表数据解密。根据数据库表名解密数据，直接处理传参对象
     */
    public void processDecryptTable(String tableName, Object data) {
        // Decrypts in place; the returned reference is not needed.
        getDecryptTableData(tableName,data);
    }


    /**
     * 处理加密
     * 驼峰命名法
     */
    public Object processEncrypt(Class<?> entityClass, Object data) {
        if (data == null) {
            return null;
        }
        // 默认按照mybatis-plus中注解@TableField(value = "xx") 的xx作为字段名查询，将下划线命名转驼峰命名
        return processEncrypt(entityClass, data, FieldNameConverter.CaseFormat.UNDERSCORE_TO_CAMEL);
    }

    /**
     * 处理加密
     */
    public Object processEncrypt(Class<?> entityClass, Object data, FieldNameConverter.CaseFormat caseFormat) {
        if (data == null) {
            return null;
        }
        // 1.类是否有@加密注解
        boolean needEncryptEntity = entityClass.isAnnotationPresent(EncryptEntity.class);
        // The annotation is checked on entityClass, not on the runtime type of data.
        if (!needEncryptEntity) {
            return data;
        }
        // 2.检查秘钥依赖是否注入, 未注入，直接放行
        SecretConfig secretConfig = null;
        try {
            // A missing bean makes the lookup throw; that is logged as a warning and treated as
            // nothing to encrypt, not as an error.
            secretConfig = SpringUtil.getBean(SecretConfig.class);
        } catch (Exception e) {
            log.warn("秘钥未配置，参数加密放行");
            return data;
        }
        // An effectively final copy is needed so the lambda below can capture it.
        SecretConfig finalSecretConfig = secretConfig;
        // 3.加解密数据
        // JSONObject省去空字符串取数据转换各种类型
        if (data instanceof JSONObject) {
            JSONObject dataTrans = (JSONObject) data;
            // getDeclaredFields返回类中所有声明的字段, 包括public/protected/default/private
            Arrays.stream(entityClass.getDeclaredFields())
                    // 3.1字段是否有@加密注解; 这里应该不用判断是否为字符串类型，加密注解只会放在字符串字段上
                    .filter(f->f.isAnnotationPresent(EncryptField.class))
                    .forEach(f-> {
                        // 数据库字段名字，按getColumnName的规则取
                        String fieldName = getColumnName(f,caseFormat);
                        // 字段在对象里是否存在，值取出来加密
                        if(dataTrans.containsKey(fieldName)){
                            // Keys absent from the JSON are skipped; a key present with a null
                            // value still has getString's null passed to CryptoUtil.encrypt.
                            String cryptStr = CryptoUtil.encrypt(dataTrans.getString(fieldName),finalSecretConfig.getDbSecretKey(), finalSecretConfig.getDbAlgorithm());
                            // Overwrites the plain value so the JSON now carries the cipher text
                            // under the same key.
                            dataTrans.put(fieldName, cryptStr);
                        }
                    });
        } else {
            // 实体类加密
            try {
                // Only data and the config are passed on, so SecretHandler works from the object's
                // own fields; entityClass serves only the annotation check above.
                SecretHandler.encryptByEntity(data, secretConfig);
            } catch (IllegalAccessException e) {
                // The exception is logged without its stack trace and not rethrown, so data is
                // still returned to the caller.
                log.error("对象加密失败");
            }
        }
        return data;
    }

    /**
     * 处理解密
     * 驼峰命名法
     */
    public Object processDecrypt(Class<?> entityClass, Object data) {
        if (data == null) {
            return null;
        }
        // 默认按照mybatis-plus中注解@TableField(value = "xx") 的xx作为字段名查询，将下划线命名转驼峰命名
        return processDecrypt(entityClass, data, FieldNameConverter.CaseFormat.UNDERSCORE_TO_CAMEL);
    }
    /**
     * 处理解密
     */
    public Object processDecrypt(Class<?> entityClass, Object data, FieldNameConverter.CaseFormat caseFormat) {
        if (data == null) {
            return null;
        }
        // 1.类是否有@加密注解
        boolean needEncryptEntity = entityClass.isAnnotationPresent(EncryptEntity.class);
        if (!needEncryptEntity) {
            return data;
        }
        // 2.检查秘钥依赖是否注入, 未注入，直接放行
        SecretConfig secretConfig = null;
        try {
            // Same rule as encryption: no SecretConfig bean means the data is returned
            // undecrypted.
            secretConfig = SpringUtil.getBean(SecretConfig.class);
        } catch (Exception e) {
            log.warn("秘钥未配置，参数解密放行");
            return data;
        }
        // Copy required for capture by the lambda below.
        SecretConfig finalSecretConfig = secretConfig;
        // 3.加解密数据
        // JSONObject省去空字符串取数据转换各种类型
        if (data instanceof JSONObject) {
            JSONObject dataTrans = (JSONObject) data;
            // getDeclaredFields返回类中所有声明的字段, 包括public/protected/default/private
            Arrays.stream(entityClass.getDeclaredFields())
                    // 3.1字段是否有@加密注解; 这里应该不用判断是否为字符串类型，加密注解只会放在字符串字段上
                    .filter(f->f.isAnnotationPresent(EncryptField.class))
                    .forEach(f-> {
                        // 数据库字段名字，按getColumnName的规则取
                        String fieldName = getColumnName(f,caseFormat);
                        // 字段在对象里是否存在，值取出来解密
                        if(dataTrans.containsKey(fieldName)){
                            // The stored cipher text is read by column key and decrypted with the
                            // same DB key and algorithm used for encryption.
                            String cryptStr = CryptoUtil.decrypt(dataTrans.getString(fieldName),finalSecretConfig.getDbSecretKey(), finalSecretConfig.getDbAlgorithm());
                            dataTrans.put(fieldName, cryptStr);
                        }
                    });
        } else {
            // 实体类解密
            try {
                // Object data is decrypted by SecretHandler from its own fields.
                SecretHandler.doDecrypt(data, secretConfig);
            } catch (IllegalAccessException e) {
                log.error("对象解密失败");
            }
        }
        return data;
    }

    /**
     *  表字段名规则：
     *  1、mybatis-plus注解@TableField中有，取注解的值并按caseFormat转换
     *  2、没有，默认字段名与Java字段名一致
     */
    public String getColumnName(Field field, FieldNameConverter.CaseFormat caseFormat){
        // Example: a field marked @TableField(exist = false) has the default empty value, so it
        // falls through to the Java field name; a non-blank value is converted with caseFormat.
        if (field.isAnnotationPresent(TableField.class)) {
            String annotatedName = field.getAnnotation(TableField.class).value();
            if (StringUtils.isNotBlank(annotatedName)) {
                return FieldNameConverter.convert(annotatedName, caseFormat);
            }
        }
        // 对象字段默认字段名与Java字段名一致
        return field.getName();
    }
}
