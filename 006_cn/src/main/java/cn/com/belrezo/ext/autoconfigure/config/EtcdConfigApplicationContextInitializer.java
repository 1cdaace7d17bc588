/*
 * Reads a comma-separated list of etcd endpoints from the environment, builds an etcd client over
 * them and asks EtcdPropertySourceLocator for a property source built from the current
 * environment. That source is appended to the environment before the context refreshes, so etcd
 * values become ordinary properties. If the endpoint property is absent nothing happens, and any
 * failure is only logged so startup continues without etcd properties.
 */
package cn.com.belrezo.ext.autoconfigure.config;

import cn.com.belrezo.ext.autoconfigure.etcd.cloud.EtcdConfigProperties;
import cn.com.belrezo.ext.autoconfigure.etcd.cloud.EtcdPropertySourceLocator;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.net.URI;
import java.util.stream.Collectors;

import mousio.etcd4j.EtcdClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

public class EtcdConfigApplicationContextInitializer implements
        ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {

  private static Log logger = LogFactory.getLog(EtcdConfigApplicationContextInitializer.class);

  /**
   * Lower values run earlier among ordered initializers, so this runs twelve steps after the
   * highest precedence unless setOrder changes it.
   */
  private int order = Ordered.HIGHEST_PRECEDENCE + 12;

  @Override
  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  @Override
  public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
    ConfigurableEnvironment configurableEnvironment = configurableApplicationContext
        .getEnvironment();
    String uri = configurableEnvironment.getProperty("duiba.cloud.etcd.uris");
    // Null or empty means etcd is not configured, and the environment is left untouched.
    if (Strings.isNullOrEmpty(uri)) {
      return;
    }
    try {
      EtcdConfigProperties etcdConfigProperties = new EtcdConfigProperties();
      URI[] list = Splitter.on(",").splitToList(uri)
          .stream()
          .map(URI::create)
          .collect(Collectors.toList())
          .toArray(new URI[]{});
      EtcdClient etcdClient = new EtcdClient(list);
      EtcdPropertySourceLocator etcdPropertySourceLocator = new EtcdPropertySourceLocator(
          etcdClient, etcdConfigProperties);
      PropertySource<?> propertySource = etcdPropertySourceLocator
          .locate(configurableEnvironment);
      // addLast gives the etcd source the lowest precedence, so a key already defined by an
      // earlier source keeps that earlier value.
      configurableEnvironment.getPropertySources().addLast(propertySource);
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }
}
