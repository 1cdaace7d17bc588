/*
 * Adds a bean definition for the business thread pool during registry post-processing, before any
 * bean is created, so other beans can inject it by name. It reads the enabling flag from the
 * Environment it receives through EnvironmentAware. It does nothing when a definition under that
 * name already exists.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool;

import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ThreadPoolExecutorWrapper;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * Registers the business pool {@code executorService} when {@code duiba.threadpool.enabled=true}
 * and no bean of that name exists; it is built from the bound {@code duiba.threadpool} settings
 * and shut down with the context.
 */
public class ThreadPoolBeanFactoryPostProcessor implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {

    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
        // Only the exact text true enables the pool, and an existing executorService definition
        // always takes precedence.
        if (!"true".equals(environment.getProperty("duiba.threadpool.enabled"))
                || registry.containsBeanDefinition(ThreadPoolExecutorWrapper.DEFAULT_BEAN_NAME)) {
            return;
        }
        RootBeanDefinition definition = new RootBeanDefinition(ThreadPoolExecutorWrapper.class);
        // The constructor's ThreadPoolProperties argument is resolved by type from the context.
        definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR);
        // shutdown is called when the context closes. The pool then accepts no new tasks, but
        // tasks already queued still run.
        definition.setDestroyMethodName("shutdown");
        registry.registerBeanDefinition(ThreadPoolExecutorWrapper.DEFAULT_BEAN_NAME, definition);
    }

    /**
     * Nothing needs doing after the bean definitions are loaded.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }
}
