/*
 * Wires Cat monitoring into a Spring Boot application through nested configurations. Each one is
 * gated by CatCondition and, in most cases, by the presence of the library it instruments. Web
 * requests get a Cat handler interceptor, and MyBatis session factories get a CatMybatisPlugin
 * added after initialization. Redis, Memcache, MongoDB, Elasticsearch, HBase, data source and
 * annotated transaction access get plugin or aspect beans. Three status extensions report thread
 * pool active counts under one shared id: the Dubbo one registers at bean initialization, the HTTP
 * one after the embedded container starts, and the business-pool one after the context refreshes.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.duiba.catmonitor.CatInstance;
import cn.com.duiba.wolf.cache.XMemcacheClient;
import cn.com.duiba.wolf.redis.RedisClient;
import cn.com.belrezo.ext.autoconfigure.cat.annotation.CatTransactionAspect;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ScheduledThreadPoolExecutorWrapper;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ThreadPoolExecutorWrapper;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.store.DataStore;
import com.alibaba.dubbo.registry.dubbo.DubboRegistry;
import com.dianping.cat.Cat;
import com.dianping.cat.servlet.CatFilter;
import com.dianping.cat.status.StatusExtension;
import com.dianping.cat.status.StatusExtensionRegister;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.catalina.startup.Tomcat;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.ibatis.session.SqlSessionFactory;
import org.aspectj.lang.annotation.Aspect;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Initializable;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.InitializationException;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.embedded.EmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerInitializedEvent;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.hadoop.hbase.HbaseTemplate;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

import redis.clients.jedis.Jedis;

/**
 * proxyTargetClass = true makes Spring proxy advised beans by subclassing their class, so they
 * keep their concrete type and not only their interfaces.
 */
@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Import(SpringMvcConfigForCat.class)
public class CatAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(CatAutoConfiguration.class);

    /**
     * Applies only in a web application with Servlet, the interceptor class and Spring MVC's
     * InterceptorRegistry on the classpath, and only when Cat is enabled.
     */
    @Configuration
    @ConditionalOnClass({Servlet.class, CatHandlerInterceptor.class, InterceptorRegistry.class})
    @ConditionalOnWebApplication
    @Conditional(CatCondition.class)
    @Order(-99)
    static public class CatHttpHandlerInterceptorConfiguration extends WebMvcConfigurerAdapter {
        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // An anonymous subclass lets requests marked as RPC calls bypass the inherited
            // interceptor logic.
            CatHandlerInterceptor chi = new CatHandlerInterceptor() {
                @Override
                public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
                        throws Exception {
                    // Only the exact header value "true" skips it; a missing header (null) or
                    // "TRUE" goes through super.preHandle. Returning true lets the request
                    // continue without running the inherited preHandle.
                    if ("true".equals(request.getHeader("X-Rpc"))) {
                        return true;
                    } else {
                        return super.preHandle(request, response, handler);
                    }
                }
            };
            registry.addInterceptor(chi);
            super.addInterceptors(registry);
        }
    }

    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({SqlSessionTemplate.class, SqlSessionFactoryBean.class, SqlSessionFactory.class, CatMybatisPlugin.class, Cat.class})
    public static class MyBatisPostProcessorConfiguration {

        // The bean type is Object, so every bean passes through here, but only MyBatis session
        // factories and templates are changed.
        @Bean
        public SpecifiedBeanPostProcessor myBatisPostProcessorConfigurer() {
            return new SpecifiedBeanPostProcessor<Object>() {
                @Override
                public int getOrder() {
                    return -1;
                }

                @Override
                public Class<Object> getBeanType() {
                    return Object.class;
                }

                @Override
                public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
                    // A bean that is neither a SqlSessionFactory nor a SqlSessionTemplate leaves
                    // this null and is returned unchanged. If a bean were both, the template
                    // branch runs second and its factory is used.
                    SqlSessionFactory sqlSessionFactory = null;
                    if (bean instanceof SqlSessionFactory) {
                        sqlSessionFactory = (SqlSessionFactory) bean;
                    }
                    if (bean instanceof SqlSessionTemplate) {
                        sqlSessionFactory = ((SqlSessionTemplate) bean).getSqlSessionFactory();
                    }
                    if (sqlSessionFactory == null) {
                        return bean;
                    }
                    // The duplicate check matters because a factory and a template built on it
                    // both reach this method. For example, factory F is processed first and gets
                    // the plugin; template T then returns F from getSqlSessionFactory, finds the
                    // plugin and adds nothing.
                    boolean hasCatPlugin = false;
                    // A null or empty interceptor list skips the loop and leaves hasCatPlugin
                    // false, so the plugin is added.
                    if (sqlSessionFactory.getConfiguration().getInterceptors() != null && !sqlSessionFactory.getConfiguration().getInterceptors().isEmpty()) {
                        for (org.apache.ibatis.plugin.Interceptor plugin : sqlSessionFactory.getConfiguration().getInterceptors()) {
                            if (plugin instanceof CatMybatisPlugin) {
                                hasCatPlugin = true;
                                break;
                            }
                        }
                    }
                    if (!hasCatPlugin) {
                        sqlSessionFactory.getConfiguration().addInterceptor(new CatMybatisPlugin());
                    }
                    // The same bean instance is returned; only the MyBatis configuration it shares
                    // was changed.
                    return bean;
                }
            };
        }

    }

    /**
     * Unlike its siblings, this configuration has no classpath check, only CatCondition.
     */
    @Configuration
    @Conditional(CatCondition.class)
    public static class CatDataSourcePluginConfiguration {

        @Bean
        public CatDataSourcePlugin getCatDataSourcePlugin() {
            return new CatDataSourcePlugin();
        }
    }

    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({RedisClient.class, Jedis.class, Cat.class, Aspect.class})
    public static class CatRediscacheConfiguration {
        @Bean
        public CatRediscachePlugin getCatCachePlugin() {
            return new CatRediscachePlugin();
        }
    }

    @Configuration
    @ConditionalOnClass({JedisConnectionFactory.class, Jedis.class, Cat.class, Aspect.class})
    @Conditional(CatCondition.class)
    public static class CatSpringDataRedisAspectConfiguration {
        @Bean
        public CatSpringDataRedisPlugin catSpringDataRedisAspectPlugin() {
            return new CatSpringDataRedisPlugin();
        }
    }

    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({XMemcacheClient.class, MemcachedClient.class, Cat.class, Aspect.class})
    public static class CatMemcacheConfiguration {
        @Bean
        public CatMemcachePlugin getCatMemcachePlugin() {
            return new CatMemcachePlugin();
        }
    }

    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({MongoOperations.class, Cat.class, Aspect.class})
    public static class CatMongodbConfiguration {
        @Bean
        public CatSpringDataMongodbPlugin getCatSpringDataMongodbPlugin() {
            return new CatSpringDataMongodbPlugin();
        }
    }

    /**
     * Declared directly on the outer class, so it depends only on CatCondition.
     */
    @Bean
    @Conditional(CatCondition.class)
    public CatTransactionAspect catTransactionAspect() {
        return new CatTransactionAspect();
    }

    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({ElasticsearchOperations.class, Cat.class, Aspect.class})
    public static class CatElasticsearchConfiguration {
        @Bean
        public CatSpringDataElasticSearchPlugin getCatSpringDataElasticSearchPlugin() {
            return new CatSpringDataElasticSearchPlugin();
        }
    }

    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({HbaseTemplate.class, HTable.class, Aspect.class})
    public static class CatHbaseConfiguration {
        @Bean
        public CatSpringDataHbaseAspect catSpringDataHbaseAspect() {
            return new CatSpringDataHbaseAspect();
        }
    }

    /**
     * Gated only by Cat being on the classpath, not by CatCondition.
     */
    @Configuration
    @ConditionalOnClass(Cat.class)
    public static class InitCatServer implements ApplicationListener<ContextRefreshedEvent>, Ordered {

        /**
         * Calls CatInstance.isEnable() on each ContextRefreshedEvent this listener receives and
         * ignores the returned value.
         */
        @Override
        public void onApplicationEvent(ContextRefreshedEvent event) {
            CatInstance.isEnable();
        }

        @Override
        public int getOrder() {
            // Order value -3 places this listener ahead of listeners with larger order values.
            return -3;
        }
    }

    /**
     * Id returned by all three status extensions below, so their reports share one id.
     */
    private static final String ThreadPoolWaterLevelId = "线程池水位图";

    /**
     * Requires Dubbo's registry and data store classes plus CatFilter on the classpath, as well as
     * CatCondition.
     */
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({DubboRegistry.class, DataStore.class, CatFilter.class})
    public static class DubboThreadPoolWaterLevelHeartbeatExtenstion implements StatusExtension, Initializable {

        @Override
        public String getId() {
            return ThreadPoolWaterLevelId;
        }

        @Override
        public String getDescription() {
            return "各个线程池的水位监控心跳";
        }

        @Override
        public Map<String, String> getProperties() {
            Map<String, String> maps = new HashMap<>();

            // Dubbo's default DataStore extension holds its executors under
            // EXECUTOR_SERVICE_COMPONENT_KEY; each map key is used below as the port label.
            DataStore dataStore = ExtensionLoader.getExtensionLoader(DataStore.class).getDefaultExtension();
            Map<String, Object> executors = dataStore.get(Constants.EXECUTOR_SERVICE_COMPONENT_KEY);

            for (Map.Entry<String, Object> entry : executors.entrySet()) {
                String port = entry.getKey();
                ExecutorService executor = (ExecutorService) entry.getValue();
                // Executors that are not a ThreadPoolExecutor have no pool sizes to read and are
                // left out of the report.
                if (executor instanceof ThreadPoolExecutor) {
                    ThreadPoolExecutor tp = (ThreadPoolExecutor) executor;
                    // Example: a single executor on port 20880 with core 200, max 200 and 5 busy
                    // threads yields key "Dubbo-ActiveCount(core:200,max:200)" with value "5".
                    // With two executors, each key gets "port:20880," before "core:".
                    String portStr = executors.size() == 1 ? "" : "port:" + port + ",";
                    maps.put("Dubbo-ActiveCount(" + portStr + "core:"
                            + tp.getCorePoolSize() + ",max:" + tp.getMaximumPoolSize() + ")", String.valueOf(tp.getActiveCount()));
                }
            }
            return maps;
        }

        // Registers itself as soon as the bean is initialized, while the other two extensions wait
        // for an event.
        @PostConstruct
        @Override
        public void initialize() throws InitializationException {
            StatusExtensionRegister.getInstance().register(this);
        }
    }

    /**
     * Needs a web application running the embedded Tomcat container, with CatFilter present and
     * Cat enabled.
     */
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnWebApplication
    @ConditionalOnClass({TomcatEmbeddedServletContainerFactory.class, Tomcat.class, Servlet.class, CatFilter.class})
    public static class HttpThreadPoolWaterLevelHeartbeatExtenstion implements StatusExtension, Initializable
            , ApplicationListener<EmbeddedServletContainerInitializedEvent> {

        // The Tomcat connector's worker pool; it stays null until the container-initialized event
        // supplies one.
        private ThreadPoolExecutor httpThreadPool;

        @Override
        public String getId() {
            return ThreadPoolWaterLevelId;
        }

        @Override
        public String getDescription() {
            return "各个线程池的水位监控心跳";
        }

        @Override
        public Map<String, String> getProperties() {
            // Returns an empty map while no pool has been captured. Otherwise it returns one entry
            // such as "Http-ActiveCount(core:10,max:200)" mapped to "3".
            Map<String, String> maps = new HashMap<>();
            if (httpThreadPool != null) {
                maps.put("Http-ActiveCount(core:"
                        + httpThreadPool.getCorePoolSize() + ",max:" + httpThreadPool.getMaximumPoolSize() + ")", String.valueOf(httpThreadPool.getActiveCount()));
            }
            return maps;
        }

        @PostConstruct
        @Override
        public void initialize() throws InitializationException {

        }

        // A container other than Tomcat, or a connector executor that is not a ThreadPoolExecutor,
        // leaves the field null and skips registration.
        @Override
        public void onApplicationEvent(EmbeddedServletContainerInitializedEvent event) {
            EmbeddedServletContainer servletContainer = event.getEmbeddedServletContainer();
            if (!(servletContainer instanceof TomcatEmbeddedServletContainer)) {
                return;
            }
            TomcatEmbeddedServletContainer container = (TomcatEmbeddedServletContainer) servletContainer;
            // Reads the executor from the default connector's protocol handler.
            Executor executor = container.getTomcat().getConnector().getProtocolHandler().getExecutor();
            if (!(executor instanceof ThreadPoolExecutor)) {
                return;
            }
            httpThreadPool = (ThreadPoolExecutor) executor;
            // Registration happens only after the field is set, so reported values come from the
            // captured pool.
            StatusExtensionRegister.getInstance().register(this);
        }
    }

    /**
     * Reports the application's own business pools, looked up by bean name once the context has
     * refreshed.
     */
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass(CatFilter.class)
    public static class DubiaBizThreadPoolWaterLevelHeartbeatExtenstion implements StatusExtension, Initializable, ApplicationListener<ContextRefreshedEvent> {

        /**
         * Hold the beans named executorService and scheduledExecutorService, captured on context
         * refresh; either may stay null.
         */
        private ThreadPoolExecutorWrapper executorService;
        private ScheduledThreadPoolExecutorWrapper scheduledExecutorService;

        @Override
        public String getId() {
            return ThreadPoolWaterLevelId;
        }

        @Override
        public String getDescription() {
            return "各个线程池的水位监控心跳";
        }

        @Override
        public Map<String, String> getProperties() {
            Map<String, String> maps = new HashMap<>();
            // Each captured pool adds its own entry, so the map holds zero, one or two entries.
            if (executorService != null) {
                maps.put("DuibaBiz-ActiveCount(core:"
                        + executorService.getCorePoolSize() + ",max:" + executorService.getMaximumPoolSize() + ")", String.valueOf(executorService.getActiveCount()));
            }
            if (scheduledExecutorService != null) {
                maps.put("DuibaBizScheduled-ActiveCount(core:"
                        + scheduledExecutorService.getCorePoolSize() + ",max:" + scheduledExecutorService.getMaximumPoolSize() + ")", String.valueOf(scheduledExecutorService.getActiveCount()));
            }
            return maps;
        }

        @PostConstruct
        @Override
        public void initialize() throws InitializationException {

        }

        @Override
        public void onApplicationEvent(ContextRefreshedEvent event) {
            ApplicationContext applicationContext = event.getApplicationContext();
            try {
                // getBean throws when no bean has this name. The catch leaves the field as it was,
                // so the scheduled pool is still looked up. A bean with this name but of another
                // type is ignored.
                Object executorService = applicationContext.getBean("executorService");
                if (executorService != null && executorService instanceof ThreadPoolExecutorWrapper) {
                    this.executorService = (ThreadPoolExecutorWrapper) executorService;
                }
            } catch (Exception ignore) {
            }
            try {
                Object scheduledExecutorService = applicationContext.getBean("scheduledExecutorService");
                if (scheduledExecutorService != null && scheduledExecutorService instanceof ScheduledThreadPoolExecutorWrapper) {
                    this.scheduledExecutorService = (ScheduledThreadPoolExecutorWrapper) scheduledExecutorService;
                }
            } catch (Exception ignore) {
            }

            // Registers only when at least one pool was found; with neither, this extension is
            // never registered.
            if (this.executorService != null || this.scheduledExecutorService != null) {
                StatusExtensionRegister.getInstance().register(this);
            }
        }
    }

    /**
     * Gates each annotated configuration or bean on CatUtils.isCatEnabled(), evaluated when Spring
     * processes that definition.
     */
    private static class CatCondition implements Condition {

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            return CatUtils.isCatEnabled();
        }
    }

}
