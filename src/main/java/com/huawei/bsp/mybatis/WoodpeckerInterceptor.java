/*
 * MyBatis plugin that reports each Executor update and query to the WoodpeckerTracker client
 * tracker as a "db" span. Each span carries the method name, the connection's user name, a success
 * or error status, and a condensed error text. Tracking happens only when a current tracker exists
 * and both the DB and general tracker switches are on; otherwise the call proceeds untouched.
 */
package com.huawei.bsp.mybatis;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.save.IDFactory;
import com.huawei.talc.woodpecker.model.ExtInfo;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.talc.WoodpeckerTracker;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerManager;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * Intercepts update and both query overloads of Executor, so statements run through any of them
 * are tracked.
 */
@Intercepts({
    @Signature(
        type = Executor.class,
        method = "update",
        args = {MappedStatement.class, Object.class}),
    @Signature(
        type = Executor.class,
        method = "query",
        args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
    @Signature(
        type = Executor.class,
        method = "query",
        args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class}),
})
public class WoodpeckerInterceptor implements Interceptor {

    private static final OssLog LOGGER = OssLogFactory.getLogger(WoodpeckerInterceptor.class);

    private static final HashMap<String, String> ERR_MSG = new HashMap<>();

    // Obtained once per interceptor instance and used to fetch the client tracker for each tracked
    // call.
    private WoodpeckerTrackerManager manager = WoodpeckerTrackerFactory.getTrackerManager();


    @Override
    public Object intercept(Invocation invocation) throws Throwable {

        Object proceed = null;
        String errorMsg = "";
        OpsStatus opsStatus = OpsStatus.ERROR;
        // When DB tracking is on but the general tracker switch is off, control falls through to
        // the plain proceed at the end.
        if (null != WoodpeckerTrackerFactory.getCurrentTracker() && WoodpeckerTrackerFactory.enableDBTracker()) {
            if (WoodpeckerTrackerFactory.enableTracker()) {
                WoodpeckerTracker tracker = manager.getClientTracker();
                // The object id of the span is the user name from the connection metadata, or
                // empty if it cannot be read.
                String dbName = getDbNameFromConnection(invocation);
                tracker.begin(TrackerBeginInput.builder()
                    .method(invocation.getMethod().getName())
                    .kind("db")
                    .url("")
                    .objectId(dbName)
                    .build());
                try {
                    proceed = invocation.proceed();
                    opsStatus = OpsStatus.SUCCESS;
                } catch (InvocationTargetException e) {
                    // Records only the errorCode and SQLState parts of the underlying error. It
                    // then rethrows that cause rather than the reflective wrapper, so MyBatis
                    // callers see the original exception.
                    errorMsg = dealErrMsg(e.getTargetException().getMessage());
                    throw e.getTargetException();
                } catch (Exception e) {
                    errorMsg = e.getMessage();
                    // Any other failure is recorded with its raw message and surfaced as an
                    // SQLException that keeps the cause.
                    throw new SQLException("Unexpected proxy invocation exception: " + e.getMessage(), e);
                } finally {
                    try {
                        // Runs on success and on failure, so every begun span is ended. The status
                        // stays ERROR unless proceed returned.
                        ExtInfo extInfo = ExtInfo.builder().opsStatus(String.valueOf(opsStatus.getCode()))
                            .errDesc(errorMsg).build();
                        tracker.end(TrackerEndInput.builder()
                            .id(String.valueOf(IDFactory.generateSpanID()))
                            .extInfo(extInfo).build());
                    } catch (Exception e) {
                        // Errors while ending the span are only logged, so they never replace the
                        // statement's result or exception.
                        LOGGER.error("tracker end exception: {}", e.getMessage());
                    }
                }
                return proceed;
            }
        } else {
            return invocation.proceed();
        }
        return invocation.proceed();
    }

    @Override
    public void setProperties(Properties properties) {
    }

    private String dealErrMsg(String errMsg) {
        if (errMsg == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // Example: "[errorCode=1062, SQLState=23000, msg]" loses its brackets, splits into three
        // pieces, and yields "errorCode=1062, SQLState=23000". If neither marker appears, the
        // result is empty.
        String[] errMsgStr = errMsg.replace("[", "").replace("]", "").split(",");
        for (String temp : errMsgStr) {
            if (temp.contains("errorCode")) {
                result.append(temp).append(",");
            }
            if (temp.contains("SQLState")) {
                result.append(temp);
            }
        }

        return new String(result.toString().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    private String getDbNameFromConnection(Invocation invocation) {
        String dbName = "";
        // Only an Executor target has a transaction to ask; any other target yields an empty name.
        if (!(invocation.getTarget() instanceof Executor)) {
            return "";
        }
        Executor executor = (Executor) invocation.getTarget();
        try {
            // Any failure along the transaction, connection and metadata chain yields an empty
            // name, so tracking never breaks the statement.
            dbName = executor.getTransaction().getConnection().getMetaData().getUserName();
        } catch (Exception ignored) {
            return "";
        }

        return dbName;
    }

    @Override
    public Object plugin(Object targetObject) {
        // Plugin.wrap returns a proxy only for targets whose types match the @Intercepts
        // signatures; other objects pass through unwrapped.
        return Plugin.wrap(targetObject, this);
    }

}
