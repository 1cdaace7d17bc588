package cn.com.belrezo.ext.autoconfigure.core;

/**
 * Sees each initialized bean of {@link #getBeanType()}, but only after the main context is
 * refreshed and on another thread (e.g. to warm up a connection pool without delaying start-up).
 */
public interface AsyncSpecifiedBeanPostProcessor<T> {

    Class<T> getBeanType();

    void postProcessAfterInitialization(T bean, String beanName);
}
