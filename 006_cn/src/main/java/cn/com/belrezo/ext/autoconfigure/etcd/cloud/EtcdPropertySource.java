/*
 * Loads every key under one etcd directory into an in-memory map and serves them as Spring
 * properties. init reads the directory named by the source name recursively, and process walks the
 * returned node tree, turning each valued key's path below the prefix into a dotted property name.
 * When the read keeps failing, the retry policy starts a background task that waits for etcd to
 * report healthy and then asks the main application context to refresh. Only init fills the map,
 * so the source has no properties until it has run.
 */
package cn.com.belrezo.ext.autoconfigure.etcd.cloud;

import static cn.com.belrezo.ext.autoconfigure.etcd.cloud.EtcdConstants.PATH_SEPARATOR;
import static cn.com.belrezo.ext.autoconfigure.etcd.cloud.EtcdConstants.PROPERTIES_SEPARATOR;

import cn.com.belrezo.ext.autoconfigure.initserver.MainApplicationContextHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import mousio.client.ConnectionState;
import mousio.client.retry.RetryPolicy;
import mousio.etcd4j.EtcdClient;
import mousio.etcd4j.responses.EtcdException;
import mousio.etcd4j.responses.EtcdHealthResponse;
import mousio.etcd4j.responses.EtcdKeysResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class EtcdPropertySource extends EnumerablePropertySource<EtcdClient> {

    private static final Logger logger = LoggerFactory.getLogger(EtcdPropertySource.class);

    /**
     * Maps dotted property names to raw values; process fills it and getPropertyNames and
     * getProperty read it.
     */
    private final Map<String, String> properties = new HashMap<>();

    private final String prefix;

    private final EtcdConfigProperties config;

    public EtcdPropertySource(String root, EtcdClient source, EtcdConfigProperties config) {
        super(root, source);

        // The prefix always starts and ends with a slash, so both "config/app" and "/config/app"
        // give "/config/app/", which process strips from node keys.
        this.prefix = root.startsWith(PATH_SEPARATOR) ? root + PATH_SEPARATOR : PATH_SEPARATOR + root + PATH_SEPARATOR;
        this.config = config;
    }

    private void asyncRetry() {
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "etcd-refresh");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Polls every 5 seconds after a 5-second delay; the daemon thread keeps the poller from
        // holding the JVM open.
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("etcd-refresh");
                EtcdHealthResponse healthResponse = getSource().getHealth();
                ApplicationContext applicationContext = MainApplicationContextHolder.getApplicationContext();
                // Refreshes only when etcd reports healthy and the main context is available, then
                // shuts the executor down so the refresh happens once.
                if (healthResponse != null && "true".equals(healthResponse.getHealth()) && null != applicationContext) {
                    ContextRefresher contextRefresher = applicationContext.getBean(ContextRefresher.class);
                    if (contextRefresher != null) {
                        contextRefresher.refresh();
                        executorService.shutdown();
                    }
                }
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    public void init() {
        try {
            EtcdKeysResponse response = getSource().getDir(getName()).recursive()
                    .timeout(config.getTimeout(), config.getTimeoutUnit()).setRetryPolicy(new RetryPolicy(0) {
                        @Override
                        public boolean shouldRetry(ConnectionState connectionState) {
                            // Allows retries while the retry count is 0 or 1; past that it starts
                            // the background health poller and gives up on this request.
                            if (connectionState.retryCount <= 1) {
                                return true;
                            }
                            asyncRetry();
                            return false;
                        }
                    }).send().get();
            if (response.node != null) {
                process(response.node);
            }
        } catch (EtcdException e) {
            // etcd error code 100 means the key was not found, i.e. there is no directory for this
            // source, so it is only logged at debug; other etcd errors are warnings.
            if (e.errorCode == 100) {
                logger.debug("Unable to init property source: " + getName() + ", " + e.getMessage());
            } else {
                logger.warn("Unable to init property source: " + getName(), e);
            }
        } catch (Exception e) {
            logger.warn("Unable to init property source: " + getName(), e);
        }
    }

    @Override
    public String[] getPropertyNames() {
        // Returns a snapshot array of the keys present at the time of the call.
        return properties.keySet().toArray(new String[0]);
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    private void process(EtcdKeysResponse.EtcdNode root) {
        // Only nodes with a non-empty value become properties; nodes without a value are just
        // descended into. Example: with prefix "/config/app/", key "/config/app/server/port"
        // becomes "server.port".
        if (!StringUtils.isEmpty(root.value)) {
            String key = root.key.substring(prefix.length());
            properties.put(key.replace(PATH_SEPARATOR, PROPERTIES_SEPARATOR), root.value);
        }

        // Recurses into children, so nested directories of any depth are flattened into one map.
        if (!CollectionUtils.isEmpty(root.nodes)) {
            for (EtcdKeysResponse.EtcdNode node : root.nodes) {
                process(node);
            }
        }
    }

}
