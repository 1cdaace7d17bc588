/*
 * Wires startup checks into a Spring Boot application. It stores the main application context in a
 * static holder. Once the main context is refreshed, it warns about servlet filters whose classes
 * come from outside the Spring and cn.com.belrezo packages. Each nested configuration loads only
 * when its client library is on the classpath, and contributes a processor that makes one small
 * call against every bean of one type: Dubbo echo, JDBC connection, Redis get, Elasticsearch index
 * check, MongoDB find or HBase get. A container listener calls the app's own /monitor/check
 * endpoint once and then marks the monitor filter as in service.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.duiba.boot.event.MainContextRefreshedEvent;
import cn.com.belrezo.ext.autoconfigure.core.AsyncSpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.web.BootMonitorCheckFilter;

import com.alibaba.dubbo.rpc.service.EchoService;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.servlet.Filter;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.hadoop.hbase.client.Result;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.embedded.EmbeddedServletContainerInitializedEvent;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.dao.DataAccessException;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.hadoop.hbase.HbaseTemplate;
import org.springframework.data.hadoop.hbase.RowMapper;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.CannotGetJdbcConnectionException;

import redis.clients.jedis.Jedis;

@Configuration
public class InitServerAutoConfiguration {

    private static Logger logger = LoggerFactory.getLogger(InitServerAutoConfiguration.class);

    /**
     * Optional because an application may declare no Filter beans; the field then stays null until
     * onMainContextRefreshed replaces it with an empty list.
     */
    @Autowired(required = false)
    private List<Filter> filters;

    /**
     * Filters wrapped in registration beans are not Filter beans themselves, so they are injected
     * separately and unwrapped before the check.
     */
    @Autowired(required = false)
    private List<FilterRegistrationBean> filterRegistrationBeans;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Runs after injection, so code that cannot be injected can reach the context through
     * MainApplicationContextHolder as soon as this configuration is built.
     */
    @PostConstruct
    public void init() {
        MainApplicationContextHolder.setApplicationContext(applicationContext);
    }

    /**
     * 检查项目中使用的Filter，对非spring及duibaboot自带的Filter打印警告
     */
    @EventListener(MainContextRefreshedEvent.class)
    public void onMainContextRefreshed() {
        if(filters == null) {
            filters = new ArrayList<>();
        }
        // Works on a copy so the unwrapped registration filters can be added without changing the
        // injected list.
        List<Filter> allFilters = new ArrayList<>(filters);
        if(filterRegistrationBeans != null && !filterRegistrationBeans.isEmpty()) {
            for(FilterRegistrationBean b : filterRegistrationBeans) {
                // Each registration contributes its wrapped filter, so a filter registered both
                // ways is checked and may be reported twice.
                allFilters.add(b.getFilter());
            }
        }
        List<String> unexpectedFilterClassNames = new ArrayList<>();
        for(Filter filter : allFilters) {
            String className = filter.getClass().getName();
            // Only the class-name prefix decides. For example,
            // org.springframework.web.filter.CharacterEncodingFilter and any cn.com.belrezo. class
            // are skipped, while com.example.AuthFilter is reported.
            if(className.startsWith("org.springframework.")) {
                continue;
            }
            if(className.startsWith("cn.com.belrezo.")) {
                continue;
            }
            unexpectedFilterClassNames.add(className);
        }
        // One warning lists every reported class joined by commas, and nothing is logged when all
        // filters were skipped.
        if(!unexpectedFilterClassNames.isEmpty()) {
            logger.warn("检测到您的项目中使用了Filter，请尽量使用HandlerInterceptor来代替Filter,以避免线上压测出现问题，避免拦截spring-boot-starter-actuator的endpoint;您使用到的Filter类有如下这些: {}", Joiner.on(",").join(unexpectedFilterClassNames));
        }
    }

    /**
     * The async listener below is built from this bean's processor-to-beans map, so the two beans
     * share that map.
     */
    @Bean
    public BeanPostProcessorOfSpecified specifiedBeanPostProcessorConfigurer() {
        return new BeanPostProcessorOfSpecified();
    }

    @Bean
    public ApplicationListenerForAsyncSpecified asyncSpecifiedBeanPostProcessorConfigurer() {
        // Because this is a full @Configuration class, the call goes through Spring's proxy and
        // returns the registered singleton rather than a new instance, so the listener receives
        // the live map of the same processor.
        BeanPostProcessorOfSpecified beanPostProcessorOfSpecified = specifiedBeanPostProcessorConfigurer();
        return new ApplicationListenerForAsyncSpecified(beanPostProcessorOfSpecified.getAsyncProcessor2BeansMap());
    }

    @Configuration
    @ConditionalOnWebApplication
    @ConditionalOnClass(ServletRegistrationBean.class)
    public static class SpringServletInitConfiguration {

        /**
         * Leaves each ServletRegistrationBean unchanged before initialization and adjusts it only
         * after.
         */
        @Bean
        public SpecifiedBeanPostProcessor webPostProcessorConfigurer() {

            return new SpecifiedBeanPostProcessor<ServletRegistrationBean>() {

                @Override
                public int getOrder() {
                    return 0;
                }

                @Override
                public Class<ServletRegistrationBean> getBeanType() {
                    return ServletRegistrationBean.class;
                }

                @Override
                public Object postProcessBeforeInitialization(ServletRegistrationBean bean, String beanName) throws BeansException {
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(ServletRegistrationBean bean, String beanName) throws BeansException {
                    // The name match ignores case, so a registration named DispatcherServlet also
                    // gets the eager start, while every other servlet keeps its own setting.
                    if(bean.getServletName().equalsIgnoreCase("dispatcherServlet")) {
                        bean.setLoadOnStartup(1);//默认是-1，即第一次请求的时候初始化，修改为tomcat启动的时候就初始化
                    }
                    return bean;
                }
            };
        }
    }

    @Configuration
    public static class SpringMvcInitConfiguration implements ApplicationListener<EmbeddedServletContainerInitializedEvent> {

        @Override
        public void onApplicationEvent(EmbeddedServletContainerInitializedEvent event) {
            // The port is read from the running container, so the request reaches the port
            // actually bound even when it was chosen at random.
            int port = event.getEmbeddedServletContainer().getPort();
            //启动后预先调用一次/monitor/check，完成后再标记为在服务中
            try (CloseableHttpClient httpClient = HttpClientBuilder.create()
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setConnectTimeout(200)
                            .setSocketTimeout(5000)
                            .setConnectionRequestTimeout(100)
                            .build())
                    .setMaxConnPerRoute(1)
                    .setMaxConnTotal(1)
                    .setUserAgent("BelreZoInit")
                    .disableAutomaticRetries()
                    .disableCookieManagement()
                    .build()){
                // The client allows one connection, 200 ms to connect, 100 ms to obtain a pooled
                // connection and 5 s between reads, with no retries or cookies, so a slow endpoint
                // holds up this listener only briefly.
                HttpGet monitorCheckReq = new HttpGet("http://localhost:" + port + "/monitor/check");
                // The response is never read; only completing the request matters, and
                // try-with-resources closes both response and client.
                try (CloseableHttpResponse resp = httpClient.execute(monitorCheckReq)) {
                    //do nothing
                }
            }
            catch (IOException e) {
                // An unreachable or timed-out endpoint is only logged and does not stop startup.
                logger.warn("init self failed", e);
            }
            // Runs whether the warm-up request succeeded or threw, so the filter is marked in
            // service in both cases.
            BootMonitorCheckFilter.setInService(true);
        }

    }

    @Configuration
    @ConditionalOnClass(EchoService.class)
    public static class DubboPostProcessorConfiguration {

        /**
         * Applies to every EchoService bean, such as Dubbo service references, with one echo
         * round-trip each.
         */
        @Bean
        public AsyncSpecifiedBeanPostProcessor dubboPostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<EchoService>() {
                @Override
                public Class<EchoService> getBeanType() {
                    return EchoService.class;
                }

                @Override
                public void postProcessAfterInitialization(EchoService echoService, String beanName) {
                    try {
                        // The echoed value is ignored, and any exception is logged, so an
                        // unreachable provider does not fail the processor.
                        echoService.$echo("OK");
                    }
                    catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };
        }
    }

    @Configuration
    @ConditionalOnClass({CannotGetJdbcConnectionException.class, BasicDataSource.class})
    public static class DataSourcePostProcessorConfiguration {
        @Bean
        public AsyncSpecifiedBeanPostProcessor dataSourcePostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<DataSource>() {
                @Override
                public Class<DataSource> getBeanType() {
                    return DataSource.class;
                }

                @Override
                public void postProcessAfterInitialization(DataSource dataSource, String beanName) {
                    Connection conn = null;
                    try{
                        conn = dataSource.getConnection();
                    }
                    catch (SQLException e) {
                        // Unlike most processors here, failure is not swallowed: it is rethrown as
                        // Spring's unchecked CannotGetJdbcConnectionException with the
                        // SQLException as cause.
                        throw new CannotGetJdbcConnectionException("Could not get JDBC Connection", e);
                    }
                    finally {
                        // conn stays null when getConnection threw, so only a connection actually
                        // obtained is closed, and an error while closing is ignored.
                        if(conn != null) {
                            try {
                                conn.close();
                            }
                            catch (SQLException e) {
                                //do nothing
                            }
                        }
                    }

                }
            };
        }
    }

    @Configuration
    @ConditionalOnClass(RedisTemplate.class)
    public static class RedisPostProcessorConfiguration {
        @Bean
        public AsyncSpecifiedBeanPostProcessor redisPostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<RedisTemplate>() {
                @Override
                public Class<RedisTemplate> getBeanType() {
                    return RedisTemplate.class;
                }

                @SuppressWarnings("unchecked")
                @Override
                public void postProcessAfterInitialization(RedisTemplate redisTemplate, String beanName) {
                    try {
                        // Reads key justForInitTest through the native client and ignores its
                        // value; only the round-trip matters.
                        redisTemplate.execute(new RedisCallback() {
                            @Override
                            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                                // The cast expects a Jedis-based connection; any exception here,
                                // including a failed cast, reaches the catch below.
                                Jedis jedis = (Jedis)connection.getNativeConnection();
                                return jedis.get("justForInitTest");
                            }
                        });
                    }
                    catch (Exception e) {
                        // With a Jedis factory the failure is logged with bean name, host and
                        // port. With any other factory it propagates to the caller.
                        if (redisTemplate.getConnectionFactory() instanceof JedisConnectionFactory) {
                            JedisConnectionFactory cf = (JedisConnectionFactory) redisTemplate.getConnectionFactory();
                            logger.error("Init redisTemplate(beanName:{}) failed, currentHost:{}, port:{}",beanName, cf.getHostName(), cf.getPort(), e);
                        }
                        else {
                            throw e;
                        }
                    }
                }
            };
        }
    }

    @Configuration
    @ConditionalOnClass(ElasticsearchOperations.class)
    public static class ElasticSearchPostProcessorConfiguration {

        @Bean
        public AsyncSpecifiedBeanPostProcessor elasticSearchPostProcessorConfigurer() {

            return new AsyncSpecifiedBeanPostProcessor<ElasticsearchOperations>() {
                @Override
                public Class<ElasticsearchOperations> getBeanType() {
                    return ElasticsearchOperations.class;
                }

                @Override
                public void postProcessAfterInitialization(ElasticsearchOperations elasticsearchOperations, String beanName) {
                    // Asks whether index justForTest exists and ignores the answer; without a
                    // try/catch, any exception propagates from this processor.
                    elasticsearchOperations.indexExists("justForTest");
                }
            };
        }
    }

    @Configuration
    @ConditionalOnClass(MongoOperations.class)
    public static class MongoDbPostProcessorConfiguration {
        @Bean
        public AsyncSpecifiedBeanPostProcessor mongoDbPostProcessorConfigurer() {

            return new AsyncSpecifiedBeanPostProcessor<MongoOperations>() {
                @Override
                public Class<MongoOperations> getBeanType() {
                    return MongoOperations.class;
                }

                @Override
                public void postProcessAfterInitialization(MongoOperations mongoOperations, String beanName) {
                    try {
                        // Looks up a document with id "1" in test_collection, mapped to String.
                        // The result is ignored and errors are only logged.
                        mongoOperations.findOne(Query.query(Criteria.where("id").is("1")), String.class, "test_collection");
                    }
                    catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };
        }
    }

    @Configuration
    @ConditionalOnClass(HbaseTemplate.class)
    public static class HbasePostProcessorConfiguration {
        @Bean
        public AsyncSpecifiedBeanPostProcessor hbasePostProcessorConfigurer() {

            return new AsyncSpecifiedBeanPostProcessor<HbaseTemplate>() {
                @Override
                public Class<HbaseTemplate> getBeanType() {
                    return HbaseTemplate.class;
                }

                @Override
                public void postProcessAfterInitialization(HbaseTemplate hbaseTemplate, String beanName) {
                    try {
                        // Reads row "1" from HBase's hbase:meta system table. The mapper returns
                        // null because only a successful read matters.
                        hbaseTemplate.get("hbase:meta", "1", new RowMapper<String>() {
                            @Override
                            public String mapRow(Result result, int rowNum) throws Exception {
                                return null;
                            }
                        });
                    }
                    catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };
        }
    }

}
