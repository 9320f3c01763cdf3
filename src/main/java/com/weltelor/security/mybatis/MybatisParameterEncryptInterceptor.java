/*
 * Encrypts statement parameters just before MyBatis binds them, by intercepting
 * ParameterHandler.setParameters, which both annotation-based and XML-mapped statements pass
 * through. Each call looks up SecretConfig from the Spring context. It reads the handler's private
 * mappedStatement field by reflection to get the statement id, then passes the id, the parameter
 * object and the config to SecretHandler.doEncrypt before letting the call proceed. If the config
 * lookup throws, the parameters go through unchanged.
 */
package com.weltelor.security.mybatis;

import cn.hutool.extra.spring.SpringUtil;

import com.weltelor.security.config.SecretConfig;
import com.weltelor.security.exception.DataSecurityException;
import com.weltelor.security.handler.SecretHandler;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;

import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Insert 和 Update 语句在 mybatis 中最终执行会调用到 parameterHandler.setParameters(ps) 方法
 * 为了兼容基于注解 @insert 和基于 xml 两种 mybatis 实现的语句，这里监控 parameterHandler.setParameters(ps) 实现
 */
@Component
@Intercepts({
        // Only setParameters(PreparedStatement) is intercepted; other ParameterHandler methods
        // reach the target directly.
        @Signature(type = ParameterHandler.class, method = "setParameters", args = {PreparedStatement.class})})
public class MybatisParameterEncryptInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(MybatisParameterEncryptInterceptor.class);

    @Override
    public Object intercept(Invocation invocation) {
        try {
            SecretConfig secretConfig = null;
            try {
                // The config is fetched on every call rather than held in a field, so a missing
                // bean disables encryption for this call instead of failing.
                secretConfig = SpringUtil.getBean(SecretConfig.class);
            } catch (Exception e) {
                log.warn("秘钥未配置，参数加密放行");
                return invocation.proceed();
            }
            ParameterHandler parameterHandler = (ParameterHandler) invocation.getTarget();
            // getDeclaredField looks only at the handler's runtime class, so that class must
            // itself declare mappedStatement; otherwise NoSuchFieldException lands in the outer
            // catch and the statement is not run.
            Field mappedStateField = parameterHandler.getClass().getDeclaredField("mappedStatement");
            mappedStateField.setAccessible(true);
            MappedStatement mappedStatement = (MappedStatement) mappedStateField.get(parameterHandler);
            SecretHandler.doEncrypt(mappedStatement.getId(), parameterHandler.getParameterObject(), secretConfig);
            // Encryption has to come first, because proceed performs the actual binding of values
            // to the PreparedStatement.
            return invocation.proceed();
        } catch (Exception e) {
            log.error("字段加密失败！", e);
            // Failures from doEncrypt and from proceed both end here; the cause is only logged,
            // and callers see a DataSecurityException with a fixed message.
            throw new DataSecurityException("字段加密失败！");
        }
    }

    @Override
    public Object plugin(Object o) {
        return Plugin.wrap(o, this);
    }

}
