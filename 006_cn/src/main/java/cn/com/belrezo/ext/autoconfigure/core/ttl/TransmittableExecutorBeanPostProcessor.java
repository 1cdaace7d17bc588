/*
 * Makes executor beans carry TransmittableThreadLocal values from the submitting thread into the
 * tasks they run. Spring TaskExecutor beans that have a taskDecorator field get that decorator
 * swapped, before initialization, for one that wraps each task with TtlRunnable. Other executors
 * are replaced after initialization by a TTL wrapper from TtlExecutors, except the two thread pool
 * wrapper types, which are returned unchanged. TaskExecutor beans are not wrapped after
 * initialization, since their decorator already handles propagation.
 */
package cn.com.belrezo.ext.autoconfigure.core.ttl;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ScheduledThreadPoolExecutorWrapper;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ThreadPoolExecutorWrapper;

import com.alibaba.ttl.TtlRunnable;
import com.alibaba.ttl.threadpool.TtlExecutors;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.core.task.TaskDecorator;
import org.springframework.core.task.TaskExecutor;
import org.springframework.util.ReflectionUtils;

public class TransmittableExecutorBeanPostProcessor implements
    SpecifiedBeanPostProcessor<Executor> {

  private static Logger logger = LoggerFactory.getLogger(TransmittableExecutorBeanPostProcessor.class);

  @Override
  public Class<Executor> getBeanType() {
    return Executor.class;
  }

  @Override
  public Object postProcessBeforeInitialization(Executor bean, String beanName) throws BeansException {
    if (bean instanceof TaskExecutor) {
      // The field is looked up by name and type up the class hierarchy; if none is found, the
      // executor is left as it is.
      Field field = ReflectionUtils .findField(bean.getClass(), "taskDecorator", TaskDecorator.class);
      if (field != null) {
        field.setAccessible(true);
        // May be null when no decorator was configured; TtlTaskDecorator handles that case.
        TaskDecorator taskDecorator = (TaskDecorator) ReflectionUtils .getField(field, bean);
        ReflectionUtils .setField(field, bean, new TtlTaskDecorator(taskDecorator));
      }
    }
    return bean;
  }


  @Override
  public Object postProcessAfterInitialization(Executor bean, String beanName) throws BeansException {
    // skip spring TaskExecutor
    if (bean instanceof TaskExecutor) {
      // Already handled through the decorator before initialization, so it is not wrapped a second
      // time.
      return bean;
    }
    // skip ThreadPoolExecutorWrapper
    if (bean instanceof ScheduledThreadPoolExecutorWrapper || bean instanceof ThreadPoolExecutorWrapper) {
      return bean;
    }
    // ScheduledExecutorService extends ExecutorService, so it must be tested first or the wrapper
    // would lose the scheduling methods.
    if (bean instanceof ScheduledExecutorService) {
      bean = TtlExecutors.getTtlScheduledExecutorService((ScheduledExecutorService) bean);
    } else if (bean instanceof ExecutorService) {
      bean = TtlExecutors.getTtlExecutorService((ExecutorService) bean);
    } else if (bean instanceof Executor) {
      bean = TtlExecutors.getTtlExecutor(bean);
    }
    // The returned object replaces the bean in the container, so other beans receive the TTL
    // wrapper, not the raw executor.
    return bean;
  }

  private static class TtlTaskDecorator implements TaskDecorator {

    private TaskDecorator original;

    public TtlTaskDecorator(TaskDecorator original) {
      this.original = original;
    }

    @Override
    public Runnable decorate(Runnable runnable) {
      // TtlRunnable.get captures the current thread's TTL values at decoration time and restores
      // them when the task runs.
      if (original == null) {
        return TtlRunnable.get(runnable);
      }
      // The existing decorator runs first and its result is wrapped, so both decorations apply.
      return TtlRunnable.get(original.decorate(runnable));
    }
  }

  @Override
  public int getOrder() {
    return 0;
  }
}
