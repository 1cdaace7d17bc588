package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon;

import cn.com.belrezo.ext.autoconfigure.initserver.MainApplicationContextHolder;
import com.netflix.client.config.IClientConfig;
import com.netflix.discovery.EurekaClient;
import com.netflix.loadbalancer.AbstractServerList;
import com.netflix.niws.loadbalancer.DiscoveryEnabledNIWSServerList;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.List;

/**
 * The servers of a Ribbon client as Eureka lists them, kept as {@link DiscoveryEnabledServer}s so
 * the rule and the ping can read their metadata and home page. The Eureka client is taken from
 * the main application context on first use.
 */
public class CustomRibbonServerList extends AbstractServerList<DiscoveryEnabledServer> {

    private IClientConfig clientConfig;
    private volatile DiscoveryEnabledNIWSServerList delegate;

    public CustomRibbonServerList(IClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        this.clientConfig = clientConfig;
        this.delegate = null;
    }

    private DiscoveryEnabledNIWSServerList delegate() {
        if (delegate == null) {
            delegate = new DiscoveryEnabledNIWSServerList(clientConfig,
                    () -> MainApplicationContextHolder.getApplicationContext().getBean(EurekaClient.class));
        }
        return delegate;
    }

    @Override
    public List<DiscoveryEnabledServer> getInitialListOfServers() {
        return delegate().getInitialListOfServers();
    }

    @Override
    public List<DiscoveryEnabledServer> getUpdatedListOfServers() {
        return delegate().getUpdatedListOfServers();
    }
}
