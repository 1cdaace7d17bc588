/*
 * Assembles one composite property source from two etcd directories under the configured prefix:
 * one named after spring.application.name and one named application. Each directory gets its own
 * EtcdPropertySource, which is initialised as it is created.
 */
package cn.com.belrezo.ext.autoconfigure.etcd.cloud;

import mousio.etcd4j.EtcdClient;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

import static cn.com.belrezo.ext.autoconfigure.etcd.cloud.EtcdConstants.NAME;
import static cn.com.belrezo.ext.autoconfigure.etcd.cloud.EtcdConstants.PATH_SEPARATOR;
import static cn.com.belrezo.ext.autoconfigure.etcd.cloud.EtcdConstants.PROPERTY_SPRING_APPLICATION_NAME;

/**
 * Builds the etcd property source: the directory of the application
 * ({@code <prefix>/<spring.application.name>}) before the shared one ({@code <prefix>/application}).
 */
public class EtcdPropertySourceLocator {

    private final EtcdClient etcd;
    private final EtcdConfigProperties properties;

    public EtcdPropertySourceLocator(EtcdClient etcd, EtcdConfigProperties properties) {
        this.etcd = etcd;
        this.properties = properties;
    }

    public PropertySource<?> locate(Environment environment) {
        CompositePropertySource composite = new CompositePropertySource(NAME);
        String appName = environment.getProperty(PROPERTY_SPRING_APPLICATION_NAME);
        // Without an application name, only the shared directory is loaded. When the application's
        // own directory is present it is added first, so it is searched before the shared one and
        // its keys win on conflict.
        if (appName != null && !appName.isEmpty()) {
            composite.addPropertySource(load(properties.getPrefix() + PATH_SEPARATOR + appName));
        }
        composite.addPropertySource(load(properties.getPrefix() + PATH_SEPARATOR + "application"));
        return composite;
    }

    private EtcdPropertySource load(String context) {
        EtcdPropertySource source = new EtcdPropertySource(context, etcd, properties);
        // init is called before the source is returned, so locate only adds sources that are
        // already initialised.
        source.init();
        return source;
    }
}
