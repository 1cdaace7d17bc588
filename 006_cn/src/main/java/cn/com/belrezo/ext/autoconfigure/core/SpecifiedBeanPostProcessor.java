package cn.com.belrezo.ext.autoconfigure.core;

import org.springframework.beans.BeansException;
import org.springframework.core.Ordered;

/**
 * A bean post-processor that sees only beans of {@link #getBeanType()}; all of them are run, in
 * order, by {@link cn.com.belrezo.ext.autoconfigure.initserver.BeanPostProcessorOfSpecified}.
 */
public interface SpecifiedBeanPostProcessor<T> extends Ordered {

    Class<T> getBeanType();

    Object postProcessBeforeInitialization(T bean, String beanName) throws BeansException;

    Object postProcessAfterInitialization(T bean, String beanName) throws BeansException;
}
