/*
 * Decrypts and then desensitizes query results by intercepting ResultSetHandler.handleResultSets,
 * after MyBatis has mapped rows to objects. The real call runs first, then SecretConfig is looked
 * up from the Spring context; if that lookup throws, the mapped result is returned untouched. An
 * ArrayList result is processed element by element, and any other result is processed as one
 * object. Each goes through SecretHandler.doDecrypt and then DesensitizedHandler.doDesensitized,
 * and failures there are logged and rethrown as DataSecurityException.
 */
package com.weltelor.security.mybatis;

import cn.hutool.extra.spring.SpringUtil;

import com.weltelor.security.config.SecretConfig;
import com.weltelor.security.exception.DataSecurityException;
import com.weltelor.security.handler.DesensitizedHandler;
import com.weltelor.security.handler.SecretHandler;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Intercepts({
        @Signature(type = ResultSetHandler.class, method = "handleResultSets", args = {Statement.class})
})
@Component
public class MybatisResultSetDecryptInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(MybatisResultSetDecryptInterceptor.class);

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // proceed must run first because the mapped objects exist only after handleResultSets
        // returns; a query exception thrown here is outside both try blocks and propagates as is.
        Object resultObject = invocation.proceed();
        SecretConfig secretConfig = null;
        try {
            secretConfig = SpringUtil.getBean(SecretConfig.class);
        } catch (Exception e) {
            log.warn("秘钥未配置，结果解密放行");
            return resultObject;
        }
        try {
            if (Objects.isNull(resultObject)) {
                return null;
            }
            // The test is for ArrayList specifically, so a list of any other class falls to the
            // else branch and is handed whole to the handlers.
            if (resultObject instanceof ArrayList) {
                List list = (ArrayList) resultObject;
                if (!CollectionUtils.isEmpty(list)) {
                    for (Object result : list) {
                        // doDecrypt runs before doDesensitized for each element, so doDesensitized
                        // sees the object after doDecrypt has processed it; an empty list skips
                        // both.
                        SecretHandler.doDecrypt(result, secretConfig);
                        DesensitizedHandler.doDesensitized(result);
                    }
                }
            } else {
                SecretHandler.doDecrypt(resultObject, secretConfig);
                DesensitizedHandler.doDesensitized(resultObject);
            }
            // The object passed to the handlers is the one returned, so any change they make to it
            // in place reaches the caller.
            return resultObject;
        } catch (Exception e) {
            log.error("字段解密失败！", e);
            throw new DataSecurityException("字段解密失败！");
        }
    }

    @Override
    public Object plugin(Object o) {
        return Plugin.wrap(o, this);
    }

}
