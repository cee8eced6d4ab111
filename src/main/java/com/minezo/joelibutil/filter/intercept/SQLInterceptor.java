/*
 * Times MyBatis Executor query and update calls and reports the slow ones. Calls from mapper
 * classes without @SQL pass straight through. For the rest, the elapsed time is compared with the
 * SQLProperties threshold. A call at or over it has its data source URL and user read and its SQL
 * rebuilt with parameter values inlined. An SqlLog is then published to RabbitMQ, and the shared
 * slow-SQL counters in JoeLibLogMBean are raised. A call that throws propagates before any of
 * this, so it is never logged.
 */
package com.minezo.joelibutil.filter.intercept;

import com.alibaba.druid.pool.DruidDataSource;
import com.minezo.joelibutil.anno.SQL;
import com.minezo.joelibutil.config.MessageConfig;
import com.minezo.joelibutil.config.SQLProperties;
import com.minezo.joelibutil.entity.SqlLog;
import com.minezo.joelibutil.mbean.JoeLibLogMBean;
import com.minezo.joelibutil.util.orign.DateUtil;
import com.minezo.joelibutil.util.orign.IDUtils;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * @Description 用于监控SQL慢语句这个调用
 */
@Intercepts({@Signature(type = Executor.class, method = "query", args= {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class})
    , @Signature(type = Executor.class, method = "query", args= {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})
    , @Signature(type = Executor.class, method = "update", args= {MappedStatement.class, Object.class})
})
public class SQLInterceptor implements Interceptor {


    // Compared with SqlCommandType.toString(), which for the SELECT constant gives its name, so
    // only reads can take the six-argument BoundSql branch.
    private static final String SELECT = "SELECT";

    private final SQLProperties sqlProperties;

    private final RabbitTemplate rabbitTemplate;

    // @Lazy on the constructor makes Spring inject lazily resolved proxies, so neither bean has to
    // exist when the interceptor is built.
    @Autowired
    @Lazy
    public SQLInterceptor(SQLProperties sqlProperties, RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
        this.sqlProperties = sqlProperties;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Object[] args = invocation.getArgs();

        MappedStatement mappedStatement = (MappedStatement) args[0];

        // A statement id is the mapper namespace plus the method name, e.g.
        // com.a.UserMapper.selectById gives com.a.UserMapper. Class.forName throws
        // ClassNotFoundException if that namespace is not a loadable class, and an id with no dot
        // makes substring throw.
        String mapperMethodName = mappedStatement.getId();
        int split = mapperMethodName.lastIndexOf(".");
        String clazzName = mapperMethodName.substring(0, split);

        Class<?> clazz = Class.forName(clazzName);

        // 只有带有@SQL 注解才会被监控
        if (!clazz.isAnnotationPresent(SQL.class)) {
            return invocation.proceed();
        }

        // 1. 时间记录
        long beginTimes = System.currentTimeMillis();
        Object result = invocation.proceed();
        long endTimes = System.currentTimeMillis();
        long durableTime = endTimes - beginTimes;

        // 2. 未达到阈值
        if (sqlProperties.getThreshold() > durableTime) {
            // Calls at or above the threshold go on: with a threshold of 500, a 499 ms call
            // returns here and a 500 ms call is logged.
            return result;
        }

        // 3. SQL 类型
        String sqlType = mappedStatement.getSqlCommandType().toString();

        // 4. jdbcUrl/ userName
        Configuration configuration = mappedStatement.getConfiguration();
        DataSource dataSource = configuration.getEnvironment().getDataSource();

        HikariDataSource hikariDataSource = null;
        DruidDataSource druidDataSource = null;

        if (dataSource instanceof HikariDataSource) {
            hikariDataSource = (HikariDataSource) dataSource;
        } else if (dataSource instanceof DruidDataSource) {
            druidDataSource = (DruidDataSource) dataSource;
        } // 扩展

        // Both stay null when the pool is neither Hikari nor Druid, and the log is still sent with
        // these fields null.
        String jdbcUrl = null;
        String username = null;
        if (hikariDataSource != null) {
            jdbcUrl = hikariDataSource.getJdbcUrl();
            username = hikariDataSource.getUsername();
        }
        if (druidDataSource != null) {
            jdbcUrl = druidDataSource.getUrl();
            username = druidDataSource.getUsername();
        }

        // 5. 解析SQL
        BoundSql boundSql = null;
        // For SELECT through the six-argument query signature the BoundSql is read from the sixth
        // argument. Other calls rebuild it from the parameter object.
        if (sqlType.equals(SELECT) && args.length > 5) {
            boundSql = (BoundSql) args[5];
        } else {
            SqlSource sqlSource = mappedStatement.getSqlSource();
            // For updates and the four-argument query, args[1] is the parameter object, from which
            // the SqlSource builds the statement again.
            boundSql = sqlSource.getBoundSql(args[1]);
        }
        String sql = boundSql.getSql();

        // 重复SQL过滤
        String origin = sql;
        // A count statement wrapping another query, matched on the raw text, returns here without
        // being logged or counted.
        if (sql.startsWith("SELECT count(0) FROM (") && sql.endsWith(") table_count")) {
            return result;
        }

        // 将参数替换为真实值
        List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
        Object parameterObject = boundSql.getParameterObject();

        // origin keeps the raw text, while the logged copy has each whitespace run made one space,
        // so a newline plus indent between SELECT * and FROM t becomes a single space.
        sql = sql.replaceAll("\\s+", " ");
        // Placeholders stay as ? when the statement has no mappings or a null parameter object.
        if (!parameterMappings.isEmpty() && parameterObject != null) {
            TypeHandlerRegistry typeHandlerRegistry = configuration.getTypeHandlerRegistry();
            // 首先判断有没有TypeHandler, 有的话直接替换
            if (typeHandlerRegistry.hasTypeHandler(parameterObject.getClass())) {
                // A lone value with its own type handler, e.g. a Long id, fills only the first ?.
                // Matcher.quoteReplacement keeps $ and \ in values from being read as group
                // references.
                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(this.formatValue(parameterObject)));
            } else {
                // 获取到当前参数的get方法，获取到参数的key
                MetaObject metaObject = configuration.newMetaObject(parameterObject);
                // Each mapping fills the leftmost remaining ?, so values land in mapping order,
                // which is the placeholder order of the BoundSql.
                for (ParameterMapping parameterMapping : parameterMappings) {
                    // 获取这个参数的key
                    String property = parameterMapping.getProperty();
                    if (metaObject.hasGetter(property)) {
                        Object value = metaObject.getValue(property);
                        sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(this.formatValue(value)));
                    } else if (boundSql.hasAdditionalParameter(property)) {
                        // 判断有没有额外的参数
                        Object value = boundSql.getAdditionalParameter(property);
                        // Additional parameters hold names MyBatis adds while building dynamic
                        // SQL, such as foreach items, for which the parameter object has no
                        // getter.
                        sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(this.formatValue(value)));
                    } else {
                        // A property found in neither place is shown with a fixed marker text
                        // instead of a value.
                        sql = sql.replaceFirst("\\?", "当前参数缺失");
                    }
                }
            }
        }


        // 发送消息
        rabbitTemplate.convertAndSend(MessageConfig.LOG_EXCHANGE, MessageConfig.SQL_LOG_QUEUE_2_LOG_EXCHANGE,
                new SqlLog()
                        .setId(IDUtils.getIdFromSnowFlakeBaseOnMulti())
                        .setSqlType(sqlType)
                        .setJdbcUrl(jdbcUrl)
                        .setUsername(username)
                        .setSql(sql)
                        .setOrigin(origin)
                        .setCreateTime(DateUtil.now())
                        .setDurable(durableTime));

        // HandMBean
        handleMBean();

        return result;
    }

    // Increments the running total and the counter for the current minute key. The second lookup
    // inside SLOW_SQL_COUNT_LOCK makes threads racing on a new minute share one AtomicLong instead of
    // overwriting each other's.
    private void handleMBean() {
        // 总计
        JoeLibLogMBean.LogMBean.TOTAL_SLOW_SQL_LOG_COUNT.incrementAndGet();

        // 分时
        String now = DateUtil.now("yyyy-MM-dd HH:mm");
        AtomicLong atomicLong;
        // Keys are minute strings, so calls at 10:15:02 and 10:15:59 both raise the 10:15 counter.
        // Once that counter exists, this unlocked get serves the later calls in that minute.
        if ((atomicLong = JoeLibLogMBean.LogMBean.CUR_SLOW_SQL_LOG_COUNT_MAP.get(new JoeLibLogMBean.CacheKey<>(now))) == null) {
            synchronized (JoeLibLogMBean.SLOW_SQL_COUNT_LOCK) {
                if ((atomicLong = JoeLibLogMBean.LogMBean.CUR_SLOW_SQL_LOG_COUNT_MAP.get(new JoeLibLogMBean.CacheKey<>(now))) == null) {
                    atomicLong = new AtomicLong(0);
                    JoeLibLogMBean.LogMBean.CUR_SLOW_SQL_LOG_COUNT_MAP.put(new JoeLibLogMBean.CacheKey<>(now), atomicLong);
                }
            }
        }
        // 增加1
        atomicLong.incrementAndGet();
    }

    // Every value is wrapped in single quotes, numbers included: 42 gives '42', a Date gives its
    // yyyy-MM-dd HH:mm:ss text and null gives ''. Other objects go through %s, which uses
    // toString.
    public String formatValue(Object obj) {
        String val = "'%s'";

        if (obj instanceof String) {
            val = String.format(val, obj);
        } else if (obj instanceof Date) {
            val = String.format(val, DateUtil.formatDate((Date) obj, "yyyy-MM-dd HH:mm:ss"));
        } else {
            if (obj != null) {
                val = String.format(val, obj);
            } else {
                val = String.format(val, "");
            }
        }
        return val;
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap returns a proxy only for targets that match an @Intercepts signature, here
        // Executor, and returns other targets unchanged.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        Interceptor.super.setProperties(properties);
    }
}
