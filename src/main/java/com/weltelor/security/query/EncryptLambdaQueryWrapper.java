/*
 * Extends MyBatis-Plus LambdaQueryWrapper so that eq, in and notIn encrypt their values when the
 * referenced entity field carries @EncryptField, letting conditions be compared against encrypted
 * stored values. Each override looks up SecretConfig from the Spring context and, if that throws,
 * delegates to the parent with the value unchanged. needEncrypt resolves the method reference to
 * its entity class and property name and checks the declared field. Matching values are converted
 * with toString and encrypted by CryptoUtil using the configured dbSecretKey and dbAlgorithm
 * before the parent builds the condition.
 */
package com.weltelor.security.query;

import cn.hutool.extra.spring.SpringUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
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
 * 增强的 LambdaQueryWrapper，以便为查询提供敏感数据加密功能。
 * 如果查询条件字段需要加密，会自动对传入的值进行加密，确保查询的正确性。
 *
 * @param <T> 实体类型
 */
public class EncryptLambdaQueryWrapper<T> extends LambdaQueryWrapper<T> {

    /**
     * 等于(=)
     *
     * @param condition  执行条件
     * @param column     实体字段（SFunction）
     * @param val        查询值
     * @return LambdaQueryWrapper<T>
     */
    @Override
    public LambdaQueryWrapper<T> eq(boolean condition, SFunction<T, ?> column, Object val) {
        SecretConfig secretConfig = null;
        try {
            secretConfig = SpringUtil.getBean(SecretConfig.class);
        } catch (Exception e) {
            return super.eq(condition, column, val);
        }
        // condition is tested first, so a disabled clause skips the reflection and encryption and
        // is passed on as given. For example, eq(true, Entity::getCode, 42) on an annotated code
        // field becomes eq on the result of encrypting "42".
        if (condition && needEncrypt(column)) {
            val = CryptoUtil.encrypt(val.toString(), secretConfig.getDbSecretKey(), secretConfig.getDbAlgorithm());
        }
        return super.eq(condition, column, val);
    }

    /**
     * IN(in)
     *
     * @param column  实体字段（SFunction）
     * @param coll    查询范围 Collection
     * @return LambdaQueryWrapper<T>
     */
    @Override
    public LambdaQueryWrapper<T> in(SFunction<T, ?> column, Collection<?> coll) {
        SecretConfig secretConfig = null;
        try {
            secretConfig = SpringUtil.getBean(SecretConfig.class);
        } catch (Exception e) {
            return super.in(column, coll);
        }
        // Each element is encrypted into a new list of strings, so the caller's collection is not
        // modified; an empty collection yields an empty list.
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
     * @return LambdaQueryWrapper<T>
     */
    @Override
    public LambdaQueryWrapper<T> notIn(SFunction<T, ?> column, Collection<?> coll) {
        SecretConfig secretConfig = null;
        try {
            secretConfig = SpringUtil.getBean(SecretConfig.class);
        } catch (Exception e) {
            return super.notIn(column, coll);
        }
        // Mirrors in: each element becomes the ciphertext of its toString form, collected into a
        // new list.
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
            // extract reads the method reference's lambda metadata; getInstantiatedClass gives the
            // entity class, and methodToProperty strips a get, set or is prefix and lower-cases
            // the next letter, so getMobile becomes mobile.
            LambdaMeta lambda = LambdaUtils.extract(column);
            Class<?> entityClass = lambda.getInstantiatedClass();
            String fieldName = PropertyNamer.methodToProperty(lambda.getImplMethodName());
            // getDeclaredField searches only the entity class itself; any lookup failure, such as
            // a field declared in a superclass, returns false, so the value is used as given.
            Field field = entityClass.getDeclaredField(fieldName);
            return field.isAnnotationPresent(EncryptField.class);
        } catch (Exception e) {
            return false;
        }
    }

}
