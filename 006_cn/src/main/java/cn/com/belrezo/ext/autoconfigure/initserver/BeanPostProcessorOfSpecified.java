/*
 * Applies typed bean post-processors found in the bean factory. On the first bean seen,
 * loadProcessors fetches every SpecifiedBeanPostProcessor, sorted by order, and every
 * AsyncSpecifiedBeanPostProcessor. From then on, each bean runs through the sorted processors that
 * match its type, both before and after initialisation. After initialisation, the resulting bean
 * is also recorded under each async processor whose type it matches, in a map that the async
 * listener drains later.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.belrezo.ext.autoconfigure.core.AsyncSpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs every {@link SpecifiedBeanPostProcessor} bean, in order, on the beans of its type, and
 * remembers for each {@link AsyncSpecifiedBeanPostProcessor} the beans of its type, which
 * {@link ApplicationListenerForAsyncSpecified} hands to it after the refresh. The processors are
 * looked up on the first bean processed; beans created while looking them up are not processed.
 */
public class BeanPostProcessorOfSpecified implements BeanPostProcessor, BeanFactoryAware {

    private ListableBeanFactory beanFactory;
    private volatile List<SpecifiedBeanPostProcessor> processors;
    private volatile List<AsyncSpecifiedBeanPostProcessor> asyncProcessors;
    /**
     * Set only while the lookup runs, to detect re-entry from the beans that the lookup itself
     * creates.
     */
    private volatile boolean loading;
    private final Map<AsyncSpecifiedBeanPostProcessor, Map<String, Object>> asyncProcessor2BeansMap = new ConcurrentHashMap<>();

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = (ListableBeanFactory) beanFactory;
    }

    public Map<AsyncSpecifiedBeanPostProcessor, Map<String, Object>> getAsyncProcessor2BeansMap() {
        return asyncProcessor2BeansMap;
    }

    private synchronized boolean loadProcessors() {
        if (processors != null) {
            return true;
        }
        // getBeansOfType creates the processor beans, which passes them back through this
        // post-processor on the same thread. Because synchronized is re-entrant, that thread gets
        // in again, and this flag makes those nested calls return false so their beans pass
        // through unprocessed.
        if (loading) {
            return false;
        }
        loading = true;
        try {
            List<SpecifiedBeanPostProcessor> list = new ArrayList<>(
                    beanFactory.getBeansOfType(SpecifiedBeanPostProcessor.class, true, false).values());
            // Sorted by Ordered or @Order, lowest value first: a processor with order 1 runs
            // before one with order 5.
            AnnotationAwareOrderComparator.sort(list);
            asyncProcessors = new ArrayList<>(
                    beanFactory.getBeansOfType(AsyncSpecifiedBeanPostProcessor.class, true, false).values());
            // Assigned last, so a non-null processors list also means asyncProcessors is set.
            processors = list;
        } finally {
            loading = false;
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (!loadProcessors()) {
            return bean;
        }
        return runProcessors(bean, beanName, SpecifiedBeanPostProcessor::postProcessBeforeInitialization);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (!loadProcessors()) {
            return bean;
        }
        Object result = runProcessors(bean, beanName, SpecifiedBeanPostProcessor::postProcessAfterInitialization);
        // A null from any processor skips the async recording.
        if (result == null) {
            return null;
        }
        for (AsyncSpecifiedBeanPostProcessor p : asyncProcessors) {
            if (p.getBeanType().isInstance(result)) {
                // The recorded object is the result after every processor has run, which may
                // differ from the bean that was created. A second bean with the same name under
                // one processor replaces the first.
                asyncProcessor2BeansMap.computeIfAbsent(p, k -> new LinkedHashMap<>()).put(beanName, result);
            }
        }
        return result;
    }

    private interface Step {
        Object apply(SpecifiedBeanPostProcessor processor, Object bean, String beanName) throws BeansException;
    }

    /** Runs the step of each processor whose type the bean has, in order; a null answer ends it. */
    private Object runProcessors(Object bean, String beanName, Step step) {
        Object result = bean;
        for (SpecifiedBeanPostProcessor p : processors) {
            // The type test uses the current result, so a processor that returns an object of
            // another type changes which later processors see it.
            if (p.getBeanType().isInstance(result)) {
                result = step.apply(p, result, beanName);
                if (result == null) {
                    return null;
                }
            }
        }
        return result;
    }
}
