/*
 * Builds message-queue client beans from OnsProperties when the Producer class is on the
 * classpath. A producer is created, wrapped and started at once when the producer enable property
 * is true. When the consumer enable property is true, every MessageListener bean is wrapped after
 * initialization, and a factory bean builds a consumer subscribed to the configured topics through
 * the bean named bootOnsMessageListener. Consumers are started only when the embedded servlet
 * container has initialized. On stop, the consumer is shut down and its consume thread pool is
 * given up to three seconds to finish.
 */
package cn.com.belrezo.ext.autoconfigure.ons;

import cn.com.belrezo.ext.autoconfigure.core.EarlyClose;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.embedded.EmbeddedServletContainerInitializedEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.util.ReflectionUtils;

@Configuration
@ConditionalOnClass(Producer.class)
@EnableConfigurationProperties(OnsProperties.class)
public class OnsAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(OnsAutoConfiguration.class);

    /**
     * Shared base that gives both configurators the bound OnsProperties.
     */
    protected static abstract class OnsClientConfiguration {
        @Autowired
        protected OnsProperties onsProperties;
    }

    /**
     * Active only when the property is exactly "true" and no bean named onsProducer exists yet.
     */
    @Configuration
    @ConditionalOnClass(Producer.class)
    @ConditionalOnMissingBean(name = "onsProducer")
    @ConditionalOnProperty(name = "duiba.ons.producer.enable", havingValue = "true", matchIfMissing = false)
    protected static class OnsProducerConfigurator extends OnsClientConfiguration {

        /**
         * ProducerId is left out when the group is null or empty, and NAMESRV_ADDR when it is
         * unset. AccessKey, SecretKey and the timeout must be non-null, because Properties rejects
         * null values. The wrapper, not the raw producer, is started, and Spring later calls
         * shutdown on it.
         */
        @Bean(name = "onsProducer", destroyMethod = "shutdown")
        public Producer onsProducer() {

            Properties properties = new Properties();
            String producerId = onsProperties.getProducer().getGroup();
            if (producerId != null && !producerId.equals("")) {
                properties.put("ProducerId", producerId);
            }
            properties.put("AccessKey", onsProperties.getAccessKey());
            properties.put("SecretKey", onsProperties.getSecretKey());
            properties.put("SendMsgTimeoutMillis", onsProperties.getProducer().getSendMsgTimeoutMillis());
            if (onsProperties.getNameSrvAddr() != null) {
                properties.put("NAMESRV_ADDR", onsProperties.getNameSrvAddr());
            }
            Producer producer = ONSFactory.createProducer(properties);
            producer = new ProducerWrapper(producer);
            producer.start();
            return producer;
        }
    }

    @Configuration
    @ConditionalOnClass(Consumer.class)
    @ConditionalOnMissingBean(name = "onsConsumer")
    @ConditionalOnProperty(name = "duiba.ons.consumer.enable", havingValue = "true", matchIfMissing = false)
    protected static class OnsConsumerConfigurator extends OnsClientConfiguration {

        /**
         * What postProcessAfterInitialization returns is what the container keeps, so
         * MessageListener beans are replaced by an OnsMessageListenerWrapper around them.
         * getBeanType names the type this processor handles.
         */
        @Bean
        public SpecifiedBeanPostProcessor<MessageListener> onsMessageListenerPostProcessor() {
            return new SpecifiedBeanPostProcessor<MessageListener>() {
                @Override
                public Class<MessageListener> getBeanType() {
                    return MessageListener.class;
                }

                @Override
                public Object postProcessBeforeInitialization(MessageListener bean, String beanName) throws BeansException {
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(MessageListener bean, String beanName) throws BeansException {
                    return new OnsMessageListenerWrapper(bean);
                }

                @Override
                public int getOrder() {
                    return 0;
                }
            };
        }

        /**
         * The container exposes the Consumer from getObject(), which is null when no listener bean
         * is found.
         */
        @Bean(name = "onsConsumer")
        public FactoryBean<Consumer> onsConsumer() {
            return new OnsConsumerFactoryBean(onsProperties);
        }

        /**
         * Starts every Consumer bean in the context, not just onsConsumer, skipping null values.
         * Without an embedded servlet container this event is never published, so no consumer is
         * started here.
         */
        @EventListener(EmbeddedServletContainerInitializedEvent.class)
        public void onEvent(EmbeddedServletContainerInitializedEvent event) {
            Map<String, Consumer> map = event.getApplicationContext().getBeansOfType(Consumer.class);
            if (!map.isEmpty()) {
                for (Consumer consumer : map.values()) {
                    if (consumer != null) {
                        consumer.start();
                    }
                }
            }
        }


    }


    private static class OnsConsumerFactoryBean extends EarlyClose implements FactoryBean<Consumer>, InitializingBean {

        /**
         * Optional, so a missing bean does not fail startup; afterPropertiesSet checks for it.
         */
        @Autowired(required = false)
        @Qualifier("bootOnsMessageListener")
        private MessageListener onsMessageListener;
        private Consumer onsConsumer;
        private OnsProperties onsProperties;

        public OnsConsumerFactoryBean(OnsProperties onsProperties) {
            this.onsProperties = onsProperties;
        }

        @Override
        public void afterPropertiesSet() throws Exception {
            // With no listener, the method logs an error and returns, leaving onsConsumer null.
            // Consuming then stays off, and stop() does nothing.
            if (onsMessageListener == null) {
                logger.error("", new IllegalStateException("bean id:[bootOnsMessageListener] class:[com.aliyun.openservices.ons.api.MessageListener] is not exist in spring's context, 请声明，否则不会启用ons消费!!!,请参考： http://wiki.example/pages/viewpage.action?pageId=4493915"));
                return;
            }

            Properties properties = new Properties();
            properties.put("ConsumerId", onsProperties.getConsumer().getGroup());
            properties.put("AccessKey", onsProperties.getAccessKey());
            properties.put("SecretKey", onsProperties.getSecretKey());
            properties.put("maxReconsumeTimes", onsProperties.getConsumer().getMaxReconsumeTimes());
            if (onsProperties.getNameSrvAddr() != null) {
                properties.put("NAMESRV_ADDR", onsProperties.getNameSrvAddr());
            }

            // A value of zero or less leaves out ConsumeThreadNums, so the client's own default
            // applies.
            if (onsProperties.getConsumer().getConsumeThreadNums() > 0) {
                properties.put("ConsumeThreadNums", onsProperties.getConsumer().getConsumeThreadNums());
            }

            Consumer consumer = ONSFactory.createConsumer(properties);
            // A null topics value fails at split with a NullPointerException.
            String topics = onsProperties.getConsumer().getTopics();
            // Topics come as one comma-separated string; each name is trimmed, so spaces after
            // commas are ignored. Each topic subscribes with tag "*", meaning all
            // tags, through the same listener.
            String[] topicArr = topics.split(",");
            for (String topic : topicArr) {
                consumer.subscribe(topic.trim(), "*", onsMessageListener);
            }
            this.onsConsumer = consumer;
        }

        @Override
        public Consumer getObject() throws Exception {
            return onsConsumer;
        }

        @Override
        public Class<?> getObjectType() {
            return Consumer.class;
        }

        @Override
        public boolean isSingleton() {
            // Only one consumer is built per context, in afterPropertiesSet.
            return true;
        }

        @Override
        public void stop() {
            // Nothing is built when the listener was missing, so there is nothing to shut down.
            if (onsConsumer != null) {
                onsConsumer.shutdown();
                // shutdown is called first so the pool stops taking new work. The wait then lets
                // tasks already running finish, for at most the given number of seconds.
                awaitShutdown(onsConsumer, 3);
            }
        }

        /**
         * Reaches the consume thread pool through a chain of private fields in the client library:
         * defaultMQPushConsumer, defaultMQPushConsumerImpl, consumeMessageService,
         * consumeExecutor. findField returns null for an unknown name, so a client with different
         * field names fails here with a NullPointerException.
         */
        private void awaitShutdown(Consumer onsConsumer, int awaitMaxSeconds) {
            Field fieldDefaultMQPushConsumer = ReflectionUtils.findField(onsConsumer.getClass(), "defaultMQPushConsumer");
            fieldDefaultMQPushConsumer.setAccessible(true);
            Object defaultMQPushConsumer = ReflectionUtils.getField(fieldDefaultMQPushConsumer, onsConsumer);

            Field fieldDefaultMQPushConsumerImpl = ReflectionUtils.findField(defaultMQPushConsumer.getClass(), "defaultMQPushConsumerImpl");
            fieldDefaultMQPushConsumerImpl.setAccessible(true);
            Object defaultMQPushConsumerImpl = ReflectionUtils.getField(fieldDefaultMQPushConsumerImpl, defaultMQPushConsumer);

            Field fieldConsumeMessageService = ReflectionUtils.findField(defaultMQPushConsumerImpl.getClass(), "consumeMessageService");
            fieldConsumeMessageService.setAccessible(true);
            Object consumeMessageService = ReflectionUtils.getField(fieldConsumeMessageService, defaultMQPushConsumerImpl);

            Field fieldConsumeExecutor = ReflectionUtils.findField(consumeMessageService.getClass(), "consumeExecutor");
            fieldConsumeExecutor.setAccessible(true);
            ThreadPoolExecutor consumeExecutor = (ThreadPoolExecutor) ReflectionUtils.getField(fieldConsumeExecutor, consumeMessageService);
            try {
                // Returns once the pool has terminated or the timeout has passed. An interrupt
                // ends the wait early, and the interrupt flag is not set again.
                consumeExecutor.awaitTermination(awaitMaxSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                //don't care
            }
        }

        @Override
        public int getPhase() {
            return 1;
        }
    }
}
