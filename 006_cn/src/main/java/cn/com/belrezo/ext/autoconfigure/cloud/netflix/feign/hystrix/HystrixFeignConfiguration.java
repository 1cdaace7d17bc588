/*
 * Spring configuration that wires Hystrix into Feign clients: a prototype HystrixFeign builder
 * bean and a Feign.Builder post-processor both install HystrixFeignSetterFactory, and the class
 * also supplies an error decoder and a retryer. For each Feign target method the setter factory
 * resolves group, command and thread-pool keys from @FeignHystrixCommand on the method and then
 * the class, and collects @FeignHystrixProperty values from enclosing packages, the class and the
 * method into Hystrix property defaults. It records each command's app/group/command path in a
 * nested map that is shared with the CircuitBreakerEndpoint bean. CustomRetryer allows one retry,
 * and only for rejected executions and connect timeouts.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix;

import cn.com.duiba.boot.netflix.feign.hystrix.FeignHystrixCommand;
import cn.com.duiba.boot.netflix.feign.hystrix.FeignHystrixProperty;
import cn.com.duiba.boot.netflix.feign.hystrix.conf.HystrixPropertiesManager;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolProperties;

import feign.Feign;
import feign.RetryableException;
import feign.Retryer;
import feign.Target;
import feign.codec.ErrorDecoder;
import feign.hystrix.HystrixFeign;
import feign.hystrix.SetterFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;

@Configuration
@ConditionalOnClass({HystrixCommand.class, HystrixFeign.class})
public class HystrixFeignConfiguration {
  
  @Autowired
  private Environment environment;

  // Tree of nested HashMaps keyed by path segment, with empty maps as leaves; the same instance is
  // handed to CircuitBreakerEndpoint, so commands registered later by the setter factory are
  // visible there.
  private HashMap<String, Object> circuitBreakerPropety = Maps.newHashMap();

  private static final Logger logger = LoggerFactory.getLogger(HystrixFeignConfiguration.class);
  // Hystrix thread-pool property names; "metrics" + ".rollingStats.numBuckets" joins into a single
  // name. Class or method properties with these names are rejected when the command would run on
  // the default pool named after the Feign target.
  private static final Set<String> hystrixThreadPoolKeyNames = Sets.newHashSet("maxQueueSize", "coreSize", "maximumSize",
      "allowMaximumSizeToDivergeFromCoreSize", "keepAliveTimeMinutes", "queueSizeRejectionThreshold", "metrics" +
          ".rollingStats.numBuckets", "metrics.rollingStats.timeInMilliseconds");
  
  
  @Bean
  @Scope("prototype")
  @ConditionalOnMissingBean
  @ConditionalOnProperty(name = "feign.hystrix.enabled", matchIfMissing = true)
  public Feign.Builder feignHystrixBuilder() {
    // The setter factory is an inner class, so it reads this configuration's environment and
    // circuit breaker map.
    return HystrixFeign.builder().setterFactory(new HystrixFeignSetterFactory());
  }

  @Bean
  @ConditionalOnMissingBean
  public CircuitBreakerEndpoint circuitBreakerEndpoint() {
    return new CircuitBreakerEndpoint(this.circuitBreakerPropety);
  }

  // 为所有 HystrixFeign.Builder 设置自定义的 SetterFactory
  @Bean
  public SpecifiedBeanPostProcessor<Feign.Builder> feignBuildPostProcessor() {
    return new SpecifiedBeanPostProcessor<Feign.Builder>() {
      @Override
      public Class<Feign.Builder> getBeanType() {
        return Feign.Builder.class;
      }

      @Override
      public Object postProcessBeforeInitialization(Feign.Builder bean, String beanName) throws BeansException {
        return bean;
      }

      @Override
      public Object postProcessAfterInitialization(Feign.Builder bean, String beanName) throws BeansException {
        // Only HystrixFeign builders have a setter factory; other builders pass through unchanged,
        // and any factory already set is replaced.
        if (bean instanceof HystrixFeign.Builder) {
          ((HystrixFeign.Builder) bean).setterFactory(new HystrixFeignSetterFactory());
        }
        return bean;
      }

      @Override
      public int getOrder() {
        return 0;
      }
    };
  }

  @Bean
  public ErrorDecoder feignErrorDecoder() {
    return new FeignErrorDecoder();
  }

  // Retryer whose counter lives in the instance; clone returns a fresh instance with attempt back
  // at 1, so the count is not shared between instances.
  @Configuration
  public static class CustomRetryer implements Retryer {

    private int maxAttempts = 2;
    private int attempt = 1;

    @Override
    public void continueOrPropagate(RetryableException e) {
      // On the first call only, appends the local and remote addresses to the exception text by
      // writing Throwable's private detailMessage field, e.g. "Read timed out" becomes "Read timed
      // out (local -> remote)".
      if (attempt == 1 && RpcContext.hasContext()) {
        RpcContext rc = RpcContext.getContext();
        Field msgField = FieldUtils.getDeclaredField(Throwable.class, "detailMessage", true);
        try {
          FieldUtils.writeField(msgField, e, e.getMessage() + " (" + rc.getLocalAddr() + " -> " + rc.getRemoteAddr() + ")");
        } catch (IllegalAccessException accessException) {
          throw new RuntimeException("[NOTIFYME] will never be here", accessException);
        }
      }
      // Post-increment: the first call compares 1 >= 2 and goes on with attempt now 2; the second
      // call compares 2 >= 2 and throws, so at most one retry happens.
      if (attempt++ >= maxAttempts) {
        throw e;
      }
      Throwable cause = e.getCause();
      // Without a cause the failure cannot be classified, so it is never retried.
      if (cause == null) {
        throw e;
      }
      // A rejection by the Hystrix thread pool waits 50 ms and returns, which lets Feign retry; an
      // interrupt restores the flag and still retries.
      if (cause instanceof RejectedExecutionException) {
        try {
          Thread.sleep(50l);
        } catch (InterruptedException interruptedException) {
          Thread.currentThread().interrupt();
        }
      } else if (isConnectException(cause)) {
        // Default text for a SocketTimeoutException connect timeout; ConnectTimeoutException
        // supplies its own message instead.
        String msg = "connect timed out";
        if (cause instanceof ConnectTimeoutException) {
          msg = ((ConnectTimeoutException) cause).getMessage();
        }
        logger.warn(msg + ", retry again. reqId:{}", "undefined");
        try {
          Thread.sleep(10l);
        } catch (InterruptedException interruptedException) {
          Thread.currentThread().interrupt();
        }
      } else {
        // Any other cause, such as a read timeout, propagates at once, so the request is not
        // re-sent once the connection was made.
        throw e;
      }
    }

    /**
     * Recognises a connect timeout either as Apache HttpClient's ConnectTimeoutException or as a
     * SocketTimeoutException whose message is exactly "connect timed out".
     */
    private boolean isConnectException(Throwable cause) {
      if (cause instanceof ConnectTimeoutException) {
        return true;
      }
      if (cause instanceof SocketTimeoutException && "connect timed out".equals(cause.getMessage())) {
        return true;
      }
      return false;
    }

    @Override
    public Retryer clone() {
      return new CustomRetryer();
    }
  }

  // Builds the Hystrix setter for every Feign method. Keys fall back to target.name() for the
  // group and to Feign.configKey (such as "UserClient#find(Long)") for the command; the
  // thread-pool key stays null unless annotated.
  final class HystrixFeignSetterFactory implements SetterFactory {
    public HystrixCommand.Setter create(Target<?> target, Method method) {
      String currentAppKey = environment.getProperty("spring.application.name");
      String defaultGroupKey = target.name();
      String defaultCommandKey = Feign.configKey(target.type(), method);
      FeignHystrixCommand methodCommand = method.getAnnotation(FeignHystrixCommand.class);
      FeignHystrixProperty[] methodProperties = method.getAnnotationsByType(FeignHystrixProperty.class);
      FeignHystrixCommand classCommand = target.type().getAnnotation(FeignHystrixCommand.class);
      FeignHystrixProperty[] classProperties = target.type().getAnnotationsByType(FeignHystrixProperty.class);

      // 如果方法和类上都有meta信息，则采用方法的；如果两者有一个没有指定，则采用另一个的；如果两者都没设置，则采用默认生成的
      // commands集合中的元素可能为空
      List<FeignHystrixCommand> commands = new ArrayList<>();
      // Method annotation goes first and class annotation second; either may be null, so findFirst
      // below gives the method precedence.
      commands.add(methodCommand);
      commands.add(classCommand);
      String groupKey = commands.stream().filter(c -> c != null && StringUtils.isNotBlank(c.groupKey())).findFirst
          ().map(c -> c.groupKey()).orElse(defaultGroupKey);
      // The command key is taken only from the method annotation, never from the class.
      String commandKey = methodCommand != null && !StringUtils.isBlank(methodCommand.commandKey()) ? methodCommand
          .commandKey() : defaultCommandKey;
      String threadPoolKey = commands.stream().filter(c -> c != null && StringUtils.isNotBlank(c.threadPoolKey()))
          .findFirst().map(c -> c.threadPoolKey()).orElse(null);

      HystrixCommand.Setter setter = HystrixCommand.Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupKey));
      setter.andCommandKey(HystrixCommandKey.Factory.asKey(commandKey));
      if (threadPoolKey != null) {
        setter.andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(threadPoolKey));
      }

      // 获取来自包的属性
      List<FeignHystrixProperty> allProperties = new ArrayList<>();
      List<FeignHystrixProperty> packageProperties = new ArrayList<>();
      // The walk collects the innermost package first; reversing it puts outer packages first, so
      // the final list runs from outermost package through class to method.
      injectPropertiesFromPackages(target.type().getPackage().getName(), packageProperties);
      packageProperties = Lists.reverse(packageProperties);
      allProperties.addAll(packageProperties);

      // 获取来自类/方法的属性
      List<FeignHystrixProperty> classAndMethodProperties = new ArrayList<>();
      if (classCommand != null && !ArrayUtils.isEmpty(classCommand.properties())) {
        for (FeignHystrixProperty p : classCommand.properties()) {
          classAndMethodProperties.add(p);
        }
      }
      if (!ArrayUtils.isEmpty(classProperties)) {
        for (FeignHystrixProperty p : classProperties) {
          classAndMethodProperties.add(p);
        }
      }
      if (methodCommand != null && !ArrayUtils.isEmpty(methodCommand.properties())) {
        for (FeignHystrixProperty p : methodCommand.properties()) {
          classAndMethodProperties.add(p);
        }
      }
      if (!ArrayUtils.isEmpty(methodProperties)) {
        for (FeignHystrixProperty p : methodProperties) {
          classAndMethodProperties.add(p);
        }
      }
      // True when the command uses the pool named after the target: either no thread-pool key and
      // the default group, or an explicit thread-pool key equal to target.name(). E.g. a target
      // "user-service" with no annotations and a class property coreSize fails here. Package
      // properties are not checked.
      if ((threadPoolKey == null && StringUtils.equals(defaultGroupKey, groupKey)) || (threadPoolKey != null &&
          StringUtils.equals(threadPoolKey, defaultGroupKey))) {
        validateHystrixThreadPoolKeyPropertiesNotExists(classAndMethodProperties, target.type(), method);
      }
      allProperties.addAll(classAndMethodProperties);

      // 处理属性
      HystrixCommandProperties.Setter commandProperties = HystrixPropertiesManager.initializeCommandProperties
          (allProperties);
      HystrixThreadPoolProperties.Setter threadPoolProperties = HystrixPropertiesManager.initializeThreadPoolProperties(allProperties);

      try {
        // 以 appKey/groupKey(或threadPoolKey)/commandKey 的路径登记到熔断器属性表
        String commandFullPath = currentAppKey + "/" + (Strings.isNullOrEmpty(threadPoolKey) ? groupKey :
            threadPoolKey) + "/" + commandKey;
        publishCircuitBreakerProperty(circuitBreakerPropety, Splitter.on("/").splitToList(commandFullPath));
      } catch (Exception e) {
        // Registration failures are only logged, so the setter is still returned.
        logger.error(e.getMessage(), e);
      }

      setter.andCommandPropertiesDefaults(commandProperties);
      setter.andThreadPoolPropertiesDefaults(threadPoolProperties);
      return setter;
    }

    /**
     * Ensures each path segment exists as a nested map and keeps existing entries, so repeated
     * paths merge; ["app","grp","cmd"] yields {app:{grp:{cmd:{}}}}. The cast holds because this
     * method inserts only HashMaps.
     */
    private void publishCircuitBreakerProperty(HashMap<String, Object> kv, List<String> propertyList) {
      String key = propertyList.get(0);
      if (!kv.containsKey(key)) {
        kv.put(key, Maps.newHashMap());
      }
      if (propertyList.size() > 1) {
        publishCircuitBreakerProperty((HashMap<String, Object>) kv.get(key), propertyList.subList(1, propertyList
            .size()));
      }
    }

    /**
     * Throws on the first class or method property whose name is a thread-pool setting. The
     * message explains that without a non-default groupKey/threadPoolKey pool settings are not
     * allowed, since Hystrix keeps the first pool configuration it loads.
     */
    private void validateHystrixThreadPoolKeyPropertiesNotExists(List<FeignHystrixProperty> classAndMethodProperties,
                                                                 Class<?> clazz, Method method) {
      for (FeignHystrixProperty p : classAndMethodProperties) {
        if (hystrixThreadPoolKeyNames.contains(p.name())) {
          throw new IllegalStateException(String.format("如果方法或类上没有指定非默认的groupKey/threadPoolKey（可以使用@FeignHystrixCommand注解指定），" +
                  "则你不能指定Hystrix线程池相关的配置，但是你指定了`%s`, 请检查类:`%s`, 方法: `%s` (警告：对于Hystrix线程池配置，hystrix" +
                  "会始终使用首次加载的配置，如果你在多个类或多个方法上对于同一个threadPoolKey指定了不同的线程池配置，则哪个配置生效是不确定的.)",
              p.name(), clazz.getName(), method.getName()));
        }
      }
    }

    /**
     * Recurses from the given package up through parentPackage until it returns null, appending
     * annotations innermost first.
     */
    private void injectPropertiesFromPackages(String packageName, List<FeignHystrixProperty> packageProperties) {
      if (packageName == null) {
        return;
      }
      try {
        // 目的仅仅是强制加载
        Class.forName(packageName + ".package-info");
      } catch (ClassNotFoundException e) {
      }
      Package pkg = Package.getPackage(packageName);
      // A package the class loader does not know is skipped and its parent checked.
      if (pkg == null) {
        injectPropertiesFromPackages(parentPackage(packageName), packageProperties);
        return;
      }
      FeignHystrixProperty[] properties = pkg.getAnnotationsByType(FeignHystrixProperty.class);
      if (!ArrayUtils.isEmpty(properties)) {
        // Counts name segments: "a.b" is level 2 and throws if annotated, while "a.b.c" is
        // accepted.
        int packageLevel = org.apache.commons.lang3.StringUtils.split(packageName, ".").length;
        if (packageLevel < 3) {
          throw new IllegalStateException(String.format("@FeignHystrixProperty must be annotated on a package have at" +
                  " least %d levels, current package is : %s, level is: %d", 3,
              packageName, packageLevel));
        }
        packageProperties.addAll(Arrays.asList(properties));
      }
      injectPropertiesFromPackages(parentPackage(packageName), packageProperties);
    }

    private String parentPackage(String packageName) {
      // "a.b.c" gives "a.b"; a name without a dot gives null, which ends the recursion.
      int idx = packageName.lastIndexOf(".");
      if (idx == -1) {
        return null;
      }
      return packageName.substring(0, idx);
    }
  }
}
