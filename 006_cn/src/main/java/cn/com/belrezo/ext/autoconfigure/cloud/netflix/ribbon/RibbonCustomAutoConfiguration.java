/*
 * Customizes Ribbon client-side load balancing in a Spring Boot application. A PropertiesFactory,
 * registered before Ribbon's own auto-configuration, swaps in the custom rule, ping and server
 * list classes for every client. After the context refreshes, one listener warms up each enabled
 * Feign client's config, and another uses reflection to replace the load balancer's ping strategy
 * with one that pings servers in parallel on a 20-thread pool. The rule narrows Ribbon's eligible
 * servers with the activity-center filter and any RibbonServerPredicate beans, then picks one by
 * weighted round robin with a five-minute warm-up ramp. It records the chosen address in the RPC
 * context and blocks perf-test traffic to servers that lack support for it.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon;

import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;
import cn.com.duiba.boot.netflix.ribbon.RibbonServerPredicate;
import cn.com.duiba.boot.perftest.PerfTestContext;
import cn.com.duiba.wolf.threadpool.NamedThreadFactory;
import cn.com.duiba.wolf.utils.ConcurrentUtils;
import cn.com.duiba.wolf.utils.NumberUtils;

import com.netflix.client.IClientConfigAware;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IPingStrategy;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ZoneAvoidanceRule;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.apache.http.pool.ActivityCenterFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.cloud.netflix.feign.CustomFeignClientsRegistrar;
import org.springframework.cloud.netflix.ribbon.PropertiesFactory;
import org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Imports ActivityCenterFilter as a bean, which the rule's setter takes as its second argument,
 * and loads only when Ribbon's ping, rule and balancer types are on the classpath.
 */
@Configuration
@Import({ActivityCenterFilter.class})
@ConditionalOnClass({ IPing.class, IRule.class, ILoadBalancer.class, IPingStrategy.class })
public class RibbonCustomAutoConfiguration {

    // Ribbon's per-client factory; asking it for a client config builds that client's context.
    @Resource
    private SpringClientFactory springClientFactory;

    /**
     * 容器初始化后，初始化各微服务Client的属性设置
     * CustomFeignClientsRegistrar 初始化时能拿到所有启用的微服务Client名，
     * 这里对每个Client预热一次springClientFactory.getClientConfig(name)
     */
    @Bean
    public ApplicationListener SpringClientFactoryInitListener() {

        return new ApplicationListener<ContextRefreshedEvent>() {

            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                // The listener sees every ContextRefreshedEvent that reaches this context, so
                // restricting it to the embedded web context keeps refreshes of other contexts,
                // such as per-client child contexts, from repeating the warm-up loop.
                if (event.getApplicationContext() instanceof EmbeddedWebApplicationContext) {
                    // The registrar collects these names while scanning Feign clients; the loop
                    // throws away each returned config and only forces its creation up front
                    // instead of on the first request.
                    Set<String> enabledFeignClientNames = CustomFeignClientsRegistrar.getEnabledFeignClientNames();

                    for (String name : enabledFeignClientNames) {
                        springClientFactory.getClientConfig(name);
                    }
                }
            }
        };
    }

    // Ordered before RibbonAutoConfiguration so that this PropertiesFactory bean is the one Ribbon
    // uses to decide which rule, ping and server list classes each client gets.
    @Configuration
    @AutoConfigureBefore(RibbonAutoConfiguration.class)
    @ConditionalOnClass({ IPing.class, IRule.class, ILoadBalancer.class, IPingStrategy.class })
    public static class RibbonPropertiesFactoryConfiguration {

        @Bean
        public PropertiesFactory propertiesFactory(final ApplicationContext context) {
            return new PropertiesFactory() {
                @Override
                public String getClassName(Class clazz, String name) {
                    // The choice ignores the client name, so every client gets
                    // CustomZoneAvoidanceRule, RibbonPing and CustomRibbonServerList; other types
                    // fall back to the default name lookup.
                    if (clazz.equals(IRule.class)) {
                        return CustomZoneAvoidanceRule.class.getName();
                    } else if (clazz.equals(IPing.class)) {
                        return RibbonPing.class.getName();
                    } else if (clazz.equals(ServerList.class)) {
                        return CustomRibbonServerList.class.getName();
                    }
                    return super.getClassName(clazz, name);
                }

                @Override
                public <C> C get(Class<C> clazz, IClientConfig config, String name) {
                    // Only ServerList is built here; every other type is left to the parent
                    // implementation.
                    if (!ServerList.class.equals(clazz)) {
                        return super.get(clazz, config, name);
                    }
                    String className = this.getClassName(clazz, name);
                    // A blank class name returns null, and a class that cannot be loaded becomes
                    // an IllegalArgumentException naming the type and the client.
                    if (StringUtils.hasText(className)) {
                        try {
                            Class<?> toInstantiate = Class.forName(className);
                            return (C) this.instantiateWithConfig(context, toInstantiate, config);
                        }
                        catch (ClassNotFoundException e) {
                            throw new IllegalArgumentException("Unknown class to load "
                                    + className + " for class " + clazz + " named "
                                    + name);
                        }
                    }
                    return null;
                }

                <C> C instantiateWithConfig(ApplicationContext context,
                        Class<C> clazz, IClientConfig config) {
                    C result = null;
                    try {
                        // The first choice is a public constructor taking IClientConfig; any
                        // failure there, including an exception thrown by the constructor itself,
                        // leaves result null and drops to the no-arg path.
                        Constructor<C> constructor = clazz
                                .getConstructor(IClientConfig.class);
                        result = constructor.newInstance(config);
                    } catch (Throwable e) {
                        // ok
                    }

                    if (result == null) {
                        // The fallback uses no-arg construction, then config injection for
                        // IClientConfigAware types and autowiring, so only objects built this way
                        // receive Spring dependencies.
                        result = BeanUtils.instantiate(clazz);
                        if (result instanceof IClientConfigAware) {
                            ((IClientConfigAware) result).initWithNiwsConfig(config);
                        }
                        if (context != null) {
                            context.getAutowireCapableBeanFactory().autowireBean(result);
                        }
                    }
                    return result;
                }
            };
        }
    }

    // A singleton pool-backed strategy; because it implements DisposableBean, Spring shuts its
    // pool down when the context closes.
    @Bean
    public IPingStrategy getConcurrentRibbonPingStrategy() {
        return new ConcurrentPingStrategy();
    }

    /**
     * 容器刷新后，通过反射把ILoadBalancer的pingStrategy替换为并发ping策略
     */
    @Bean
    public ApplicationListener ILoadBalancerInitListener() {

        return new ApplicationListener<ContextRefreshedEvent>() {

            @Override
            public void onApplicationEvent(ContextRefreshedEvent event) {
                try {
                    // getBean by type needs exactly one ILoadBalancer; having none or several both
                    // throw NoSuchBeanDefinitionException or a subclass of it, which leaves the
                    // balancer untouched.
                    ILoadBalancer bean = event.getApplicationContext().getBean(ILoadBalancer.class);
                    // findField walks the class hierarchy, so a balancer that inherits
                    // pingStrategy still matches; a balancer without that field is left as it is.
                    Field pingStrategyField = ReflectionUtils.findField(bean.getClass(), "pingStrategy");
                    if (pingStrategyField != null) {
                        pingStrategyField.setAccessible(true);
                        // Calling the @Bean method through the configuration class returns the
                        // same singleton strategy rather than building a new pool.
                        ReflectionUtils.setField(pingStrategyField, bean, getConcurrentRibbonPingStrategy());
                    }
                } catch (NoSuchBeanDefinitionException e) {
                    // 没有ILoadBalancer时不处理
                }
            }
        };
    }

    @Bean
    public RibbonServerPredicate dockerOrVmRibbonServerPredicate(@Value("${run.in.docker:false}") Boolean runInDocker) {
        return new DockerOrVmRibbonServerPredicate(runInDocker);
    }

    // Pings on a fixed pool of 20 named threads, so at most 20 pings run at once and the rest wait
    // in the queue.
    private static class ConcurrentPingStrategy implements IPingStrategy, DisposableBean {

        private final ExecutorService executor = Executors.newFixedThreadPool(20, new NamedThreadFactory("ribbonPing"));

        private static final Logger logger = LoggerFactory.getLogger(ConcurrentPingStrategy.class);

        /**
         * Sends ping 'all' servers in parallel, and returns the results of the pings.
         *
         * @see IPingStrategy#pingServers(IPing, Server[])
         */
        @Override
        public boolean[] pingServers(final IPing ping, final Server[] servers) {
            // results starts out all false, which is the answer for every early return below.
            int numCandidates = servers.length;
            final boolean[] results = new boolean[numCandidates];

            if (logger.isDebugEnabled()) {
                logger.debug("LoadBalancer:  PingTask executing [" + numCandidates
                        + "] servers configured");
            }

            if (ping == null) {
                logger.error("IPing is null, will mark all servers as not alive");
                return results;
            }

            // One task per server, each wrapping the IPing call.
            List<Callable<Boolean>> callables = new ArrayList<>();
            for (final Server server : servers) {
                callables.add(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return ping.isAlive(server);
                    }
                });
            }
            // 在关闭过程中，可能会超时，直接返回全部都是false就行了
            if (executor.isShutdown()) {
                return results;
            }
            List<Boolean> ret;
            try {
                // The returned values are copied into results by position; an interruption or
                // rejection partway through leaves the unfilled slots false.
                ret = ConcurrentUtils.submitTasksBlocking(executor, callables);
                int i = 0;
                for (Boolean b : ret) {
                    results[i++] = b;
                }
            } catch (InterruptedException | RejectedExecutionException e) {
                // 在关闭过程中，可能会抛异常，不用处理回返回全部都是false
            }

            return results;
        }

        @Override
        public void destroy() throws Exception {
            // Stops accepting new tasks; later calls see isShutdown and return all false.
            executor.shutdown();
        }
    }

    // A zone-avoidance rule that adds extra filtering, time-weighted round robin and a perf-test
    // check on top of Ribbon's predicate.
    public static class CustomZoneAvoidanceRule extends ZoneAvoidanceRule {

        /**
         * A counter shared by both round-robin paths; it grows across calls and is masked with
         * Integer.MAX_VALUE so it stays non-negative after overflow.
         */
        private final AtomicInteger nextIndex = new AtomicInteger();
        private RibbonServerPredicate compositeRibbonServerPredicate;
        private ActivityCenterFilter activityCenterFilter;

        /**
         * Folds any number of RibbonServerPredicate beans into one that passes a server only if
         * all of them do; a null or empty list leaves the composite null, which turns predicate
         * filtering off.
         */
        @Autowired(required = false)
        public void setRibbonServerPredicates(List<RibbonServerPredicate> ribbonServerPredicates, ActivityCenterFilter activityCenterFilter) {
            if (ribbonServerPredicates != null && !ribbonServerPredicates.isEmpty()) {
                this.compositeRibbonServerPredicate = new RibbonServerPredicate() {
                    @Override
                    public boolean test(DiscoveryEnabledServer discoveryEnabledServer) {
                        return ribbonServerPredicates.stream().allMatch(p -> p.test(discoveryEnabledServer));
                    }
                };
            }
            this.activityCenterFilter = activityCenterFilter;
        }

        /**
         * 过滤漂移列表
         */
        private List<Server> filterActivityCenterServer(List<Server> serverList) {
            return activityCenterFilter.filterServerList(serverList);
        }

        /**
         * Applies the activity-center filter first and the composite second; once a composite
         * exists, servers that are not DiscoveryEnabledServer are dropped because the predicates
         * can only test those.
         */
        private List<Server> filterServerList(List<Server> serverList) {
            //先过滤漂移列表
            serverList = filterActivityCenterServer(serverList);

            //然后过滤其他predicate
            if (compositeRibbonServerPredicate == null) {
                return serverList;
            }

            List<Server> filtedList = new ArrayList<>();
            for (Server server : serverList) {
                if (server instanceof DiscoveryEnabledServer) {
                    if (compositeRibbonServerPredicate.test((DiscoveryEnabledServer) server)) {
                        filtedList.add(server);
                    }
                }
            }
            return filtedList;
        }

        @Override
        public Server choose(Object key) {
            ILoadBalancer lb = getLoadBalancer();
            // Reachable servers first pass the inherited zone predicate for the key, then the
            // custom filters.
            List<Server> eligible = getPredicate().getEligibleServers(lb.getReachableServers(), key);
            eligible = filterServerList(eligible);

            Server choosedServer;
            if (!eligible.isEmpty()) {
                choosedServer = chooseRoundRobinWithTimeBasedWeight(eligible);
            } else {
                // When filtering empties the list, the parent rule picks the server instead,
                // without the custom filters or weighting.
                choosedServer = super.choose(key);
            }

            // Records the chosen host:port in the current RPC context when one exists.
            if (choosedServer != null && RpcContext.hasContext()) {
                RpcContext.getContext().setRemoteAddr(choosedServer.getHostPort());
            }
            if (choosedServer != null && choosedServer instanceof DiscoveryEnabledServer) {
                DiscoveryEnabledServer server = (DiscoveryEnabledServer) choosedServer;
                String isPerfTestSupportted = server.getInstanceInfo().getMetadata().get("isPerfTestSupportted");
                // Servers opt in with metadata isPerfTestSupportted set to "1"; any other value,
                // or none, makes a perf-test request fail with IllegalStateException instead of
                // reaching the server, while normal traffic is unaffected.
                if (!"1".equals(isPerfTestSupportted) && PerfTestContext.isCurrentInPerfTestMode()) {
                    throw new IllegalStateException("识别到当前请求是压测流量，但是调用的服务不支持性能压测，放弃本次请求，请通知该服务负责人加入spring-boot-starter-perftest依赖；"
                            + "尝试调用的服务端："
                            + server.getInstanceInfo().getVIPAddress() + ",ip:"
                            + server.getInstanceInfo().getIPAddr() + ",port:"
                            + server.getInstanceInfo().getPort()
                    );
                }
            }

            return choosedServer;
        }

        /**
         * The counter modulo the total weight lands in one server's slice. With weights 100 and 50
         * the total is 150; a counter of 120 gives offset 120, which is still 20 after the first
         * server and goes negative at the second, so the second server wins. A zero total or equal
         * weights use plain round robin over the list.
         */
        private Server chooseRoundRobinWithTimeBasedWeight(List<Server> eligible) {
            int length = eligible.size();
            int totalWeight = 0;
            boolean sameWeight = true;
            int[] weights = new int[length];
            for (int i = 0; i < length; i++) {
                int weight = getTimeBasedWeight(eligible.get(i));
                weights[i] = weight;
                totalWeight += weight;
                if (sameWeight && i > 0 && weight != weights[i - 1]) {
                    sameWeight = false;
                }
            }
            if (totalWeight > 0 && !sameWeight) {
                // If totalWeight is 0 or all weights are the same, fallback to normal round robin.
                int offset = (nextIndex.getAndIncrement() & Integer.MAX_VALUE) % totalWeight;
                for (int i = 0; i < length; i++) {
                    offset -= weights[i];
                    if (offset < 0) {
                        return eligible.get(i);
                    }
                }
            }
            return eligible.get((nextIndex.getAndIncrement() & Integer.MAX_VALUE) % eligible.size());
        }

        /**
         * The base weight comes from the weight metadata, defaulting to 100 when it is missing or
         * unparsable and clamped to 0 when negative; a server started less than five minutes ago
         * according to serverStartUpTime gets a reduced weight. Servers that are not
         * DiscoveryEnabledServer keep 100 and skip the warm-up.
         */
        private int getTimeBasedWeight(Server server) {
            int weight = 100;
            if (server instanceof DiscoveryEnabledServer) {
                String weightStr = ((DiscoveryEnabledServer) server).getInstanceInfo()
                        .getMetadata().get("weight");
                weight = NumberUtils.parseInt(weightStr, 100);
                weight = Math.max(weight, 0);
            }
            if (weight > 0) {
                long timestamp = 0;
                if (server instanceof DiscoveryEnabledServer) {
                    String tsStr = ((DiscoveryEnabledServer) server).getInstanceInfo()
                            .getMetadata().get("serverStartUpTime");
                    timestamp = NumberUtils.parseLong(tsStr, 0);
                    timestamp = Math.max(timestamp, 0);
                }
                if (timestamp > 0) {
                    // A start time in the future or a missing one skips the ramp, as does any
                    // uptime of five minutes or more.
                    long uptime = System.currentTimeMillis() - timestamp;
                    int warmup = 5 * 60 * 1000; // 5分钟预热
                    if (uptime > 0 && uptime < warmup) {
                        weight = calculateWarmupWeight((int) uptime, warmup, weight);
                    }
                }
            }
            return weight;
        }

        /**
         * Scales the weight linearly with uptime, never going below 1 or above the full weight.
         * For weight 100 and a 300000 ms warm-up, each 3000 ms adds 1: an uptime of 60000 ms gives
         * 20, and 1000 ms gives 0, which is raised to 1.
         */
        private int calculateWarmupWeight(int uptime, int warmup, int weight) {
            int ww = (int) (uptime / ((float) warmup / weight));
            if (ww < 1) {
                return 1;
            }
            return ww > weight ? weight : ww;
        }
    }
}
