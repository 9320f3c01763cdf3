/*
 * Extends MyBatis-Plus LambdaUpdateWrapper so that eq, set, in and notIn encrypt values bound to
 * entity fields annotated with @EncryptField. As a result, both the WHERE conditions and the SET
 * assignments of an update carry ciphertext for those columns. Each override first looks up
 * SecretConfig from the Spring context; if that lookup throws, it calls the parent with the value
 * unchanged. needEncrypt maps the method reference to its entity class and property name and
 * checks the declared field for the annotation. A value that needs encryption is converted with
 * toString and passed to CryptoUtil.encrypt with the configured dbSecretKey and dbAlgorithm, and
 * only then does the parent method receive it.
 */
package com.weltelor.security.query;

import cn.hutool.extra.spring.SpringUtil;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.LambdaUtils;
import com.baomidou.mybatisplus.core.toolkit.support.LambdaMeta;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.weltelor.security.annotation.EncryptField;
import com.weltelor.security.config.SecretConfig;
import com.weltelor.security.util.CryptoUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.ibatis.reflection.property.PropertyNamer;

/**
 * 自定义的 LambdaUpdateWrapper，集成加密处理。
 * 在字段操作之前，自动判断是否需要对字段值进行加密。
 *
 * @param <T> 实体类型
 */
public class EncryptLambdaUpdateWrapper<T> extends LambdaUpdateWrapper<T> {

    /**
     * 等于(=)
     *
     * @param condition  执行条件
     * @param column     实体字段（SFunction）
     * @param val        查询值
     * @return LambdaUpdateWrapper<T>
     */
    @Override
    public LambdaUpdateWrapper<T> eq(boolean condition, SFunction<T, ?> column, Object val) {
        SecretConfig secretConfig = null;
        try {
            secretConfig = SpringUtil.getBean(SecretConfig.class);
        } catch (Exception e) {
            return super.eq(condition, column, val);
        }
        // A false condition skips the annotation check and encryption, and the parent receives the
        // original value; for eq(true, Entity::getCode, 42) on an annotated field, the parent
        // receives the ciphertext of "42".
        if (condition && needEncrypt(column)) {
            val = CryptoUtil.encrypt(val.toString(), secretConfig.getDbSecretKey(), secretConfig.getDbAlgorithm());
        }
        return super.eq(condition, column, val);
    }

    /**
     * 设置字段为某个值
     *
     * @param condition  执行条件
     * @param column     实体字段（SFunction）
     * @param val        设置的值
     * @return LambdaUpdateWrapper 的实例
     */
    @Override
    public LambdaUpdateWrapper<T> set(boolean condition, SFunction<T, ?> column, Object val) {
        SecretConfig secretConfig = null;
        try {
            secretConfig = SpringUtil.getBean(SecretConfig.class);
        } catch (Exception e) {
            return super.set(condition, column, val);
        }
        // set uses the same key and algorithm as eq, so a value written through set is stored in
        // the same encrypted form that eq later compares against.
        if (condition && needEncrypt(column)) {
            val = CryptoUtil.encrypt(val.toString(), secretConfig.getDbSecretKey(), secretConfig.getDbAlgorithm());
        }
        return super.set(condition, column, val);
    }

    /**
     * IN(in)
     *
     * @param column  实体字段（SFunction）
     * @param coll    查询范围 Collection
     * @return LambdaUpdateWrapper 的实例
     */
    @Override
    public LambdaUpdateWrapper<T> in(SFunction<T, ?> column, Collection<?> coll) {
        SecretConfig secretConfig = null;
        try {
            secretConfig = SpringUtil.getBean(SecretConfig.class);
        } catch (Exception e) {
            return super.in(column, coll);
        }
        // Encrypted elements go into a fresh list of strings, leaving the caller's collection as
        // it was; an empty collection becomes an empty list.
        if (needEncrypt(column)) {
            Collection<String> newColl = new ArrayList<>();
            for (Object val : coll) {
                newColl.add(CryptoUtil.encrypt(val.toString(), secretConfig.getDbSecretKey(), secretConfig.getDbAlgorithm()));
            }
            return super.in(column, newColl);
        }
        return super.in(column, coll);
    }

    /**
     * NOT IN(not in)
     *
     * @param column  实体字段（SFunction）
     * @param coll    查询范围 Collection
     * @return LambdaUpdateWrapper 的实例
     */
    @Override
    public LambdaUpdateWrapper<T> notIn(SFunction<T, ?> column, Collection<?> coll) {
        SecretConfig secretConfig = null;
        try {
            secretConfig = SpringUtil.getBean(SecretConfig.class);
        } catch (Exception e) {
            return super.notIn(column, coll);
        }
        // Same per-element encryption as in, applied to the exclusion list.
        if (needEncrypt(column)) {
            Collection<String> newColl = new ArrayList<>();
            for (Object val : coll) {
                newColl.add(CryptoUtil.encrypt(val.toString(), secretConfig.getDbSecretKey(), secretConfig.getDbAlgorithm()));
            }
            return super.notIn(column, newColl);
        }
        return super.notIn(column, coll);
    }

    /**
     * 判断实体字段是否需要加密
     *
     * @param column 实体字段
     * @return true: 需要加密 false: 不需要加密
     */
    private boolean needEncrypt(SFunction<T, ?> column) {
        try {
            // extract reads the method reference's lambda metadata; the entity class comes from
            // getInstantiatedClass, and methodToProperty drops the get, set or is prefix and
            // lower-cases the next letter, turning getMobile into mobile.
            LambdaMeta lambda = LambdaUtils.extract(column);
            Class<?> entityClass = lambda.getInstantiatedClass();
            String fieldName = PropertyNamer.methodToProperty(lambda.getImplMethodName());
            // Only fields declared directly on the entity class are found; any failure here, such
            // as a field inherited from a superclass, makes needEncrypt return false and the value
            // is used unencrypted.
            Field field = entityClass.getDeclaredField(fieldName);
            return field.isAnnotationPresent(EncryptField.class);
        } catch (Exception e) {
            return false;
        }
    }

}
