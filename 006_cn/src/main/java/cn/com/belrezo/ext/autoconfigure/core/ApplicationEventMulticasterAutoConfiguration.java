/*
 * Registers a replacement for the context's event multicaster under the standard bean name, so the
 * context uses it instead of building its default one, and also defines a
 * MainContextRefreshedEventPublishLifeCycle bean. The multicaster's error handler keeps listener
 * exceptions from reaching the publisher: one known shutdown error is dropped silently and all
 * others are logged as warnings. The multicaster filters context events by the bean factory it was
 * given. Refresh events from other contexts whose events reach it are dropped until its own
 * context has refreshed, and close events from other contexts are always dropped.
 */
package cn.com.belrezo.ext.autoconfigure.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationNotAllowedException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.ResolvableType;

@Configuration
public class ApplicationEventMulticasterAutoConfiguration {

  private static final Logger logger = LoggerFactory
      .getLogger(ApplicationEventMulticasterAutoConfiguration.class);

  @Bean(name = AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME)
  public SimpleApplicationEventMulticaster simpleApplicationEventMulticaster() {
    CustomApplicationEventMulticaster multicaster = new CustomApplicationEventMulticaster();
    // With an error handler set, an exception thrown by a listener goes to this handler and the
    // remaining listeners still run.
    multicaster.setErrorHandler(t -> {
      // The error is skipped only if the type, the bean name and the message text all match;
      // anything else falls through to the warning.
      if (t instanceof BeanCreationNotAllowedException
          && "eurekaAutoServiceRegistration"
          .equals(((BeanCreationNotAllowedException) t).getBeanName())
          && t.getMessage() != null && t.getMessage().contains(
          "Singleton bean creation not allowed while singletons of this factory are in destruction")) {
        return;
      }
      logger.warn("Error calling ApplicationEventListener", t);
    });
    return multicaster;
  }

  @Bean
  public MainContextRefreshedEventPublishLifeCycle mainContextRefreshedEventPublishLifeCycle() {
    return new MainContextRefreshedEventPublishLifeCycle();
  }

  public static class CustomApplicationEventMulticaster extends
      SimpleApplicationEventMulticaster {

    private BeanFactory beanFactory;

    /**
     * Becomes true on the first refresh event from this multicaster's own context and is never
     * reset.
     */
    private boolean started = false;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
      // Kept so event sources can be compared with the context that owns this multicaster.
      this.beanFactory = beanFactory;
      super.setBeanFactory(beanFactory);
    }

    @Override
    public void multicastEvent(ApplicationEvent event) {
      // The superclass resolves the event type and calls the two-argument overload below, so the
      // filtering applies here too.
      super.multicastEvent(event);
    }

    @Override
    public void multicastEvent(ApplicationEvent event,
        ResolvableType eventType) {
      if (event instanceof ContextRefreshedEvent && event.getSource() != null
          && event.getSource() instanceof AbstractApplicationContext) {
        // Own-context refresh sets started and is published; a refresh from another context is
        // dropped before that point and published after it.
        if (((AbstractApplicationContext) event.getSource()).getBeanFactory() == beanFactory) {
          started = true;
        } else if (!started) {
          // before main context started,only publish events from main
          // context
          return;
        }
      } else if (event instanceof ContextClosedEvent && event.getSource() != null
          && event.getSource() instanceof AbstractApplicationContext) {
        // Close events from other contexts are never passed on, so listeners here only see their
        // own context closing.
        if (((AbstractApplicationContext) event.getSource()).getBeanFactory() != beanFactory) {
          return;
        }
      }
      // Every other event type is published without filtering.
      super.multicastEvent(event, eventType);
    }

  }
}
