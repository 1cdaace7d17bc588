/*
 * Publishes a fixed set of instance metadata entries to the Eureka ApplicationInfoManager. It does
 * so once after construction and again on every refresh-scope refresh. Each pass goes through
 * registerAppMetadataCommon, which builds a fresh map holding the start time, weight, packaging
 * mode, Spring Boot and BelreZoVersion versions, docker flag and config version. It then lets
 * every DiscoveryMetadataRegister bean add or overwrite entries before registering the map. The
 * start time is captured on the first pass and held in a static field, so later passes report the
 * same value.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import cn.com.belrezo.ext.autoconfigure.BelreZoVersion;
import cn.com.belrezo.ext.autoconfigure.core.utils.SpringBootUtils;

import com.netflix.appinfo.ApplicationInfoManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootVersion;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;

/**
 * discovery的一些metadata添加
 */
@Configuration
@AutoConfigureAfter(name = "org.springframework.cloud.netflix.eureka.EurekaClientAutoConfiguration")
@ConditionalOnBean(type = "com.netflix.appinfo.ApplicationInfoManager", search = SearchStrategy.CURRENT)
public class DiscoveryMetadataAutoConfiguration {

    /**
     * Zero means not yet recorded; once getServerStartUpTime sets it, it is never reset, so every
     * refresh keeps the first timestamp.
     */
    private static long SERVER_START_UP_TIME = 0;
    /**
     * The constants below are the metadata map keys written by registerAppMetadataCommon.
     */
    public static final String SERVER_START_UP_TIME_KEY = "serverStartUpTime";
    public static final String WEIGHT_KEY = "weight";
    public static final String RUN_IN_SINGLE_JAR_MODE = "runInSingleJarMode";
    public static final String DUIBA_BOOT_VERSION = "belreZoVersion";
    public static final String SPRING_BOOT_VERSION = "springBootVersion";
    public static final String CONFIG_VERSION = "configVersion";
    public static final String RUN_IN_DOCKER = "run.in.docker";

    @Autowired
    private ApplicationInfoManager applicationInfoManager;

    @Autowired
    private Environment environment;

    @Value("${run.in.docker:false}")
    private boolean runInDocker;

    /**
     * Optional: this stays null when no DiscoveryMetadataRegister bean exists, which
     * registerAppMetadataCommon checks before looping.
     */
    @Autowired(required = false)
    private List<DiscoveryMetadataRegister> discoveryMetadataRegisters;

    private synchronized long getServerStartUpTime() {
        if (SERVER_START_UP_TIME == 0) {
            //首次调用时记录启动时间戳
            SERVER_START_UP_TIME = System.currentTimeMillis();
        }
        return SERVER_START_UP_TIME;
    }

    /**
     * Highest precedence makes the metadata get re-registered before lower-precedence listeners of
     * the same refresh event run.
     */
    @EventListener(RefreshScopeRefreshedEvent.class)
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public void onRefresh(RefreshScopeRefreshedEvent event) {
        registerAppMetadataCommon();
    }

    @PostConstruct
    public void init() {
        registerAppMetadataCommon();
    }

    private void registerAppMetadataCommon() {
        long serverStartUpTime = getServerStartUpTime();
        if (applicationInfoManager != null) {
            Map<String, String> metadata = new HashMap<>();

            metadata.put(SERVER_START_UP_TIME_KEY, String.valueOf(serverStartUpTime));
            // Weight is always 100 at this point; a DiscoveryMetadataRegister may overwrite it,
            // since the registers run afterwards.
            metadata.put(WEIGHT_KEY, String.valueOf(100));
            metadata.put(RUN_IN_SINGLE_JAR_MODE, SpringBootUtils.isJarInJarMode() ? "true" : "false");
            metadata.put(SPRING_BOOT_VERSION, SpringBootVersion.getVersion());
            metadata.put(DUIBA_BOOT_VERSION, StringUtils.trimToEmpty(BelreZoVersion.getVersion()));
            metadata.put(RUN_IN_DOCKER, runInDocker ? "true" : "false");
            // A missing config.client.version property yields an empty string rather than null, so
            // the entry is always present.
            metadata.put(CONFIG_VERSION, StringUtils.trimToEmpty(environment.getProperty("config.client.version")));

            if (discoveryMetadataRegisters != null) {
                //用户自定义处理其它
                for (DiscoveryMetadataRegister discoveryMetadataRegister : discoveryMetadataRegisters) {
                    // Registers run in list order on the same map, so a later one can overwrite a
                    // key set by an earlier one or by the built-in entries above.
                    discoveryMetadataRegister.registerMetadata(metadata);
                }
            }
            applicationInfoManager.registerAppMetadata(metadata);
        }
    }

}
