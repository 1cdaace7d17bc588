/*
 * Wraps MyBatis executors so that each update and query runs inside a CAT transaction of type SQL.
 * The transaction is named after the mapped statement's id, and the statement's result or
 * exception passes through CatUtils.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

import java.util.Properties;

/**
 * MyBatis plugin: each statement is a CAT transaction of type "SQL" named after the mapped
 * statement id (e.g. {@code com.example.UserMapper.findById}).
 */
@Intercepts({
        // update covers inserts, updates and deletes; in both signatures the MappedStatement is
        // the first argument, which intercept relies on.
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})
})
public class CatMybatisPlugin implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        MappedStatement statement = (MappedStatement) invocation.getArgs()[0];
        // invocation::proceed runs the real executor call inside the transaction, so the SQL time
        // is measured.
        return CatUtils.executeInCatTransaction(invocation::proceed, "SQL", statement.getId());
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies only targets that match the signatures above and returns others
        // unwrapped.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
    }
}
