/*
 * Spring Boot auto-configuration for perf-test traffic, active only when
 * /autoconfig/perftest.properties exists and TransmittableThreadLocal is on the classpath. A
 * servlet filter turns perf-test mode on for requests that PerfTestUtils recognises and clears it
 * afterwards, and a Feign interceptor copies that mode into an isPerfTestMode header on outgoing
 * calls. Post-processors wrap DataSource beans in PerfTestRoutingDataSource and record original
 * Mongo database URIs. Nested configurations register the Mongo, ONS and RocketMQ aspects when
 * their client classes are present. Each nested configuration repeats the resource and class
 * conditions, so each is evaluated on its own.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.duiba.boot.perftest.PerfTestContext;
import cn.com.duiba.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.DiscoveryMetadataRegister;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.ttl.TransmittableExecutorBeanPostProcessor;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.aliyun.openservices.ons.api.Consumer;
import com.mongodb.MongoClientURI;
import com.netflix.hystrix.HystrixCommand;

import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.hystrix.HystrixFeign;

import io.shardingjdbc.core.jdbc.adapter.AbstractDataSourceAdapter;
import io.shardingjdbc.core.jdbc.core.ShardingContext;
import io.shardingjdbc.core.jdbc.core.datasource.MasterSlaveDataSource;
import io.shardingjdbc.core.jdbc.core.datasource.ShardingDataSource;
import io.shardingjdbc.core.rule.MasterSlaveRule;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.ReflectionUtils;

/**
 * 性能压测支撑
 */
@Configuration
@ConditionalOnResource(resources ="/autoconfig/perftest.properties")
@ConditionalOnClass(TransmittableThreadLocal.class)
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Import(WebSocketPerfTestConfiguration.class)
public class PerfTestAutoConfiguration {

    /**
     * Only registered in a web application, since it needs a servlet filter chain.
     */
    @Configuration
    @ConditionalOnResource(resources ="/autoconfig/perftest.properties")
    @ConditionalOnClass(TransmittableThreadLocal.class)
    @ConditionalOnWebApplication
    public static class PerfTestFilterConfiguration{

        @Bean
        public FilterRegistrationBean perfTestFilterConfigurer() {
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(pressureTestFilter());
            List<String> urlPatterns = new ArrayList<>();
            urlPatterns.add("/*");
            registrationBean.setUrlPatterns(urlPatterns);
            // REQUEST only, so the filter runs once per client request and not again on forward,
            // include or error dispatches.
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            // Order is Integer.MIN_VALUE + 10; lower values run earlier, so the mode is set before
            // nearly every other filter sees the request.
            registrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 10);
            return registrationBean;
        }

        private  Filter pressureTestFilter(){
            return new Filter() {
                @Override
                public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
                    // Cleared first so a mode left set from earlier cannot carry into a request
                    // that is not a perf test.
                    PerfTestContext._setPerfTestMode(false);
                    boolean testMode = PerfTestUtils.isPerfTestRequest((HttpServletRequest) request);
                    if (testMode){
                        PerfTestContext._setPerfTestMode(true);
                    }
                    try {
                        chain.doFilter(request,response);
                    }finally {
                        // Cleared in finally so the mode does not outlive the request, even when a
                        // later filter or the handler throws.
                        PerfTestContext._setPerfTestMode(false);
                    }
                }

                // No setup or teardown is needed; the filter keeps no state of its own.
                @Override
                public void init(FilterConfig filterConfig) throws ServletException {

                }

                @Override
                public void destroy() {

                }
            };
        }

    }

    @Configuration
    @ConditionalOnResource(resources ="/autoconfig/perftest.properties")
    @ConditionalOnClass(TransmittableThreadLocal.class)
    public static class TransmittableThreadLocalConfigurer{
        @Bean
        public SpecifiedBeanPostProcessor perfTestExecutorServiceBeanPostProcessor() {
            return new TransmittableExecutorBeanPostProcessor();

        }
    }




    @Configuration
    @ConditionalOnResource(resources ="/autoconfig/perftest.properties")
    @ConditionalOnClass({TransmittableThreadLocal.class, MongoTemplate.class, Aspect.class})
    public static class SpringDataMongodbPerfConfiguration {

        @Bean
        public SpringDataMongodbPerfAspect getSpringDataMongodbPerfAspect() {
            return new SpringDataMongodbPerfAspect();
        }

    }

    @Configuration
    @ConditionalOnResource(resources ="/autoconfig/perftest.properties")
    @ConditionalOnClass({TransmittableThreadLocal.class, Consumer.class, Aspect.class})
    public static class OnsPerfConfiguration {

        @Bean
        public OnsPerfAspect getOnsPerfAspect() {
            return new OnsPerfAspect();
        }

    }

    @Configuration
    @ConditionalOnResource(resources ="/autoconfig/perftest.properties")
    @ConditionalOnClass({TransmittableThreadLocal.class, DefaultMQProducer.class, Aspect.class})
    public static class RocketMqPerfConfiguration {

        @Bean
        public RocketMqPerfAspect getRocketMqPerfAspect() {
            return new RocketMqPerfAspect();
        }

    }


    @Configuration
    @ConditionalOnResource(resources ="/autoconfig/perftest.properties")
    @ConditionalOnClass({AbstractRoutingDataSource.class, TransmittableThreadLocal.class})
    public static class DataSourceConfigurer{

        @Bean
        public SpecifiedBeanPostProcessor perfTestDataSourcePostProcessor() {
            // Environment is injected into this anonymous instance because Spring treats the
            // returned object as a bean; it is handed to each PerfTestRoutingDataSource created
            // below.
            return new SpecifiedBeanPostProcessor<DataSource>() {
                @Autowired
                Environment environment;

                @Override
                public int getOrder() {
                    return -2;
                }

                @Override
                public Class<DataSource> getBeanType() {
                    return DataSource.class;
                }

                @Override
                public Object postProcessBeforeInitialization(DataSource bean, String beanName) throws BeansException {
                    return bean;
                }

                // Sharding-jdbc sources are returned unwrapped after the check, which throws
                // instead if their inner sources were not already wrapped. Existing wrappers are
                // returned as is, so a wrapper is not wrapped again.
                @Override
                public Object postProcessAfterInitialization(DataSource bean, String beanName) throws BeansException {
                    //sharding-jdbc数据源只校验其内部数据源，本身不做包装
                    if (isBeanInstanceOfShardingJdbcDataSource(bean, beanName)) {
                        return bean;
                    }

                    if (bean instanceof PerfTestRoutingDataSource) {
                        return bean;
                    }
                    PerfTestRoutingDataSource ptRoutingDataSource = new PerfTestRoutingDataSource(bean, environment);
                    // Called by hand because the wrapper is created here rather than by Spring, so
                    // no init callbacks run on it.
                    ptRoutingDataSource.afterPropertiesSet();
                    return ptRoutingDataSource;
                }
            };
        }

        // Returns false for anything that is not a sharding-jdbc adapter. Returns true for a
        // ShardingDataSource or MasterSlaveDataSource whose inner sources all pass the checks, and
        // throws IllegalStateException otherwise. Inner sources pass only when they are already
        // PerfTestRoutingDataSource, which happens when they are Spring beans handled by the
        // post-processor above.
        private boolean isBeanInstanceOfShardingJdbcDataSource(DataSource bean, String beanName) {
            //非shardingjdbc，那就其他的元素不用看了
            try {
                // Loads the adapter class by name first, so a missing sharding-jdbc jar gives
                // false here instead of a class loading error at the instanceof check below.
                Class.forName("io.shardingjdbc.core.jdbc.adapter.AbstractDataSourceAdapter");
            } catch (ClassNotFoundException e) {
                //未引用shardingjdbc-core包
                return false;
            }
            if (!(bean instanceof AbstractDataSourceAdapter)) {
                //不是sharding datasource
                return false;
            }

            if (bean instanceof ShardingDataSource) {
                ShardingDataSource ds = (ShardingDataSource) bean;
                //反射取出 shardingContext
                Field field = ReflectionUtils.findField(ShardingDataSource.class, "shardingContext");
                field.setAccessible(true);
                ShardingContext shardingContext = (ShardingContext) ReflectionUtils.getField(field, ds);
                // Map from logical data source name to the actual DataSource the sharding rules
                // route to.
                Map<String, DataSource> dataSourceMap = shardingContext.getShardingRule().getDataSourceMap();

                for (Map.Entry<String, DataSource> entry : dataSourceMap.entrySet()) {
                    DataSource innerDs = entry.getValue();
                    // Master-slave entries are checked member by member; any other entry must
                    // itself be a wrapper.
                    if (innerDs instanceof MasterSlaveDataSource) {
                        processMasterSlaveDataSource((MasterSlaveDataSource) innerDs, beanName);
                    } else if (!(innerDs instanceof PerfTestRoutingDataSource)) {
                        onShardingJdbcError(beanName);
                    }
                }
            } else if (bean instanceof MasterSlaveDataSource) {
                processMasterSlaveDataSource((MasterSlaveDataSource) bean, beanName);
            } else {
                // Any other AbstractDataSourceAdapter subtype is rejected outright.
                throw new IllegalStateException("[NOTIFYME]sharding jdbc新增的数据源暂时不支持，如遇到此问题，请联系架构组添加支持");
            }

            return true;
        }

        // Passes only when the master and every slave are PerfTestRoutingDataSource. For example,
        // a wrapped master with slaves s0 wrapped and s1 plain sets findNotCompatible at s1 and
        // throws. A wrapped master with an empty slave map passes.
        private void processMasterSlaveDataSource(DataSource ds, String beanName) {
            MasterSlaveDataSource masterSlaveDataSource = (MasterSlaveDataSource) ds;
            MasterSlaveRule originalRule = masterSlaveDataSource.getMasterSlaveRule();

            DataSource originalMasterDataSource = originalRule.getMasterDataSource();
            boolean throwException = false;
            if (!(originalMasterDataSource instanceof PerfTestRoutingDataSource)) {
                throwException = true;
            } else {
                //看看从库有否被处理过了
                Map<String, DataSource> slaveDataSourceMap = originalRule.getSlaveDataSourceMap();

                boolean findNotCompatible = false;
                for (Map.Entry<String, DataSource> entry : slaveDataSourceMap.entrySet()) {
                    DataSource innerDs = entry.getValue();
                    if (!(innerDs instanceof PerfTestRoutingDataSource)) {
                        findNotCompatible = true;
                        break;
                    }
                }
                if (findNotCompatible) {
                    throwException = true;
                }
            }

            if (throwException) {
                onShardingJdbcError(beanName);
            }
        }

        // Always throws, so callers stop at the first unwrapped inner source.
        private void onShardingJdbcError(String beanName) {
            throw new IllegalStateException("请把id为[" + beanName + "]的sharding-jdbc数据源内部使用的数据源注册为spring的bean，以让线上压测框架有机会处理内部的数据源（内部数据源必须为dbcp2）");
        }
    }



    //MongoProperties 存在时，记录mongodb原始的数据库uri
    @Configuration
    @ConditionalOnResource(resources ="/autoconfig/perftest.properties")
    @ConditionalOnClass({ MongoProperties.class, TransmittableThreadLocal.class })
    public static class MongoDbDataSourceConfigurer{

        @Bean
        public SpecifiedBeanPostProcessor perfTestMongoDbDataSourcePostProcessor() {
            return new SpecifiedBeanPostProcessor<MongoProperties>() {
                @Override
                public int getOrder() {
                    return -2;
                }

                @Override
                public Class<MongoProperties> getBeanType() {
                    return MongoProperties.class;
                }

                @Override
                public Object postProcessBeforeInitialization(MongoProperties bean, String beanName) throws BeansException {
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(MongoProperties bean, String beanName) throws BeansException {
                    // Stores the full configured URI in
                    // SpringDataMongodbPerfAspect.OriginDataBaseUri, keyed by the database name
                    // parsed from it; for a URI whose path is /orders the key is orders.
                    SpringDataMongodbPerfAspect.OriginDataBaseUri.put(new MongoClientURI(bean.getUri()).getDatabase(), bean.getUri());
                    return bean;
                }



            };


        }
    }


    /**
     * Adds isPerfTestSupportted=1 to the service's discovery metadata; it uses the same key name
     * as the URL parameter the Dubbo consumer filter reads.
     */
    @Bean
    public DiscoveryMetadataRegister perftest_DiscoveryMetadataRegister(){
        return new DiscoveryMetadataRegister() {
            @Override
            public void registerMetadata(Map<String, String> appMetadata) {
                //标记当前服务支持性能压测
                appMetadata.put("isPerfTestSupportted","1");
            }
        };
    }

    /**
     * feign的压测支撑
     */
    @Configuration
	@ConditionalOnResource(resources ="/autoconfig/perftest.properties")
    @ConditionalOnClass({HystrixCommand.class, HystrixFeign.class})
    public class PerfTestFeignConfiguration {

       @Bean
        public RequestInterceptor perfTestFeignRequestInterceptor(){
                return new RequestInterceptor() {
                    @Override
                    public void apply(RequestTemplate template) {
                        // Only perf-test calls get the header; other calls go out without it
                        // rather than with false.
                        if (PerfTestContext.isCurrentInPerfTestMode()) {
                            template.header("isPerfTestMode", "true");
                        }
                    }
                };
        }

    }

}
