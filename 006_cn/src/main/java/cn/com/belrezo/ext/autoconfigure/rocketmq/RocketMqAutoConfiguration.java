/*
 * Builds RocketMQ producer and push-consumer beans from the bound RocketMqProperties, and each
 * client is switched on by its own enable property. The producer is started as soon as it is
 * created. Consumers are only configured, by RocketMqConsumerFactoryBean in afterPropertiesSet,
 * and are left stopped until onEvent starts every DefaultMQPushConsumer in the context once the
 * embedded servlet container is up. A SpecifiedBeanPostProcessor for MessageListener beans
 * replaces concurrent and orderly listeners with wrappers. On stop, each factory bean shuts its
 * consumer down and then waits up to three seconds for the consume thread pool, which it reaches
 * by reflection.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import cn.com.belrezo.ext.autoconfigure.core.EarlyClose;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.embedded.EmbeddedServletContainerInitializedEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.util.ReflectionUtils;

/**
 * rocket消息中间件的自动装配类
 */
@Configuration
@ConditionalOnClass({DefaultMQProducer.class})
@EnableConfigurationProperties({RocketMqProperties.class})
public class RocketMqAutoConfiguration {
    private final static Logger logger = LoggerFactory.getLogger(RocketMqAutoConfiguration.class);

    // Base class for both nested configurations, which read the injected RocketMqProperties when
    // their bean methods run.
    @SuppressWarnings("SpringJavaAutowiringInspection")
    protected abstract static class RocketMqClientConfiguration {
        @Autowired
        protected RocketMqProperties rocketMqProperties;
    }

    /**
     * rocketmq,producer相关的配置
     */
    @Configuration
    @ConditionalOnClass({DefaultMQProducer.class})
    @ConditionalOnMissingBean(name = "rocketMqProducer")
    @ConditionalOnProperty(name = "duiba.rocketmq.producer.enable", havingValue = "true", matchIfMissing = false)
    protected static class RocketMqProducerConfigurator extends RocketMqClientConfiguration {

        // Spring calls shutdown when the context closes. Group, name-server address and send
        // timeout all come from the bound properties.
        @Bean(name = "rocketMqProducer", destroyMethod = "shutdown")
        public DefaultMQProducer rocketMqProducer() throws MQClientException {

            // A DefaultMQProducerWrapper instance is built but exposed under the DefaultMQProducer
            // type.
            DefaultMQProducerWrapper producer = new DefaultMQProducerWrapper();
            producer.setProducerGroup(rocketMqProperties.getProducer().getGroup());
            producer.setNamesrvAddr(rocketMqProperties.getNameSrvAddr());
            producer.setSendMsgTimeout(rocketMqProperties.getProducer().getSendMsgTimeoutMillis());
            // The producer is started before it is returned, so it can send as soon as it is
            // injected. An MQClientException thrown here fails bean creation.
            producer.start();
            return producer;
        }
    }

    /**
     * rocketmq,consumer相关的配置
     */
    @Configuration
    @ConditionalOnClass({DefaultMQPushConsumer.class})
    protected static class RocketMqConsumerConfigurator extends RocketMqClientConfiguration {

        // This processor bean has no enable-property condition, so it is registered whenever
        // DefaultMQPushConsumer is on the classpath, even if no consumer is enabled.
        @Bean
        public SpecifiedBeanPostProcessor<MessageListener> rocketmqMessageListenerPostProcessor() {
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
                    // MessageListenerConcurrently is tested first, so a listener that implements
                    // both interfaces gets the concurrent wrapper. A listener that implements
                    // neither is returned unchanged.
                    if (bean instanceof MessageListenerConcurrently) {
                        return new MessageListenerConcurrentlyWrapper((MessageListenerConcurrently) bean);
                    } else if (bean instanceof MessageListenerOrderly) {
                        return new MessageListenerOrderlyWrapper((MessageListenerOrderly) bean);
                    } else {
                        return bean;
                    }
                }

                @Override
                public int getOrder() {
                    return 0;
                }
            };
        }

        // Index -1 selects the main consumer properties and the listener bean id
        // bootRocketMqMessageListener.
        @Bean(name = "rocketMqConsumer")
        @ConditionalOnMissingBean(name = "rocketMqConsumer")
        @ConditionalOnProperty(name = "duiba.rocketmq.consumer.enable", havingValue = "true", matchIfMissing = false)
        public FactoryBean<DefaultMQPushConsumer> rocketMqConsumer() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            return new RocketMqConsumerFactoryBean(rocketMqProperties, -1);
        }

        /*
         * 目前最多支持3个额外的消费者,下面有几个方法需要同时修改!!!!
         */
        @Bean(name = "extraRocketMqConsumer0")
        @ConditionalOnMissingBean(name = "extraRocketMqConsumer0")
        @ConditionalOnProperty(name = "duiba.rocketmq.extra-consumer[0].enable", havingValue = "true", matchIfMissing = false)
        public FactoryBean<DefaultMQPushConsumer> extraRocketMqConsumer0() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            // Index 0 reads the first extra-consumer entry and looks up
            // extraBootRocketMqMessageListener0. The three extra beans differ only in this index,
            // and the constructor throws if the bound extra-consumer array is shorter than index +
            // 1.
            return new RocketMqConsumerFactoryBean(rocketMqProperties, 0);
        }

        @Bean(name = "extraRocketMqConsumer1")
        @ConditionalOnMissingBean(name = "extraRocketMqConsumer1")
        @ConditionalOnProperty(name = "duiba.rocketmq.extra-consumer[1].enable", havingValue = "true", matchIfMissing = false)
        public FactoryBean<DefaultMQPushConsumer> extraRocketMqConsumer1() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            return new RocketMqConsumerFactoryBean(rocketMqProperties, 1);
        }

        @Bean(name = "extraRocketMqConsumer2")
        @ConditionalOnMissingBean(name = "extraRocketMqConsumer2")
        @ConditionalOnProperty(name = "duiba.rocketmq.extra-consumer[2].enable", havingValue = "true", matchIfMissing = false)
        public FactoryBean<DefaultMQPushConsumer> extraRocketMqConsumer2() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            return new RocketMqConsumerFactoryBean(rocketMqProperties, 2);
        }


        // Consumers start only here, after the embedded servlet container is initialized, and not
        // when their factory beans are created. getBeansOfType returns the objects produced by the
        // consumer factory beans.
        @EventListener(EmbeddedServletContainerInitializedEvent.class)
        public void onEvent(EmbeddedServletContainerInitializedEvent event) {
            Map<String, DefaultMQPushConsumer> map = event.getApplicationContext().getBeansOfType(DefaultMQPushConsumer.class);
            if (!map.isEmpty()) {
                for (DefaultMQPushConsumer consumer : map.values()) {
                    try {
                        // Skips map entries whose value is null.
                        if (consumer != null) {
                            consumer.start();
                        }
                    } catch (MQClientException e) {
                        // A start failure aborts the loop, so consumers later in the map are not
                        // started, and the exception propagates out of the event listener.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }


    /*
     * 自定义消费者，支持多消息监听者, 支持自定义消费消息模式。类似于这样{@link MessageModel#BROADCASTING}
     */
    private static class RocketMqConsumerFactoryBean extends EarlyClose implements FactoryBean<DefaultMQPushConsumer>, InitializingBean {
        /**
         * Injected by Spring and used only in afterPropertiesSet to look up the listener bean.
         */
        @Resource
        private ApplicationContext applicationContext;

        /**
         * Stays null unless afterPropertiesSet finds a listener. In that case getObject returns
         * null and stop does nothing.
         */
        private DefaultMQPushConsumer rocketMqConsumer;
        private RocketMqProperties rocketMqProperties;

        private RocketMqProperties.ConsumerProperties consumerProperties;
        private String messageListenerBeanId;

        /**
         * The index selects the configuration: -1 gives the main consumer properties, and 0 to 2
         * give the matching extra-consumer entry. The listener bean id is built the same way, for
         * example index 2 gives extraBootRocketMqMessageListener2.
         */
        public RocketMqConsumerFactoryBean(RocketMqProperties rocketMqProperties, int consumerPropertiesIndex) {
            this.rocketMqProperties = rocketMqProperties;
            if (consumerPropertiesIndex == -1) {
                this.consumerProperties = rocketMqProperties.getConsumer();
                this.messageListenerBeanId = "bootRocketMqMessageListener";
            } else {
                this.consumerProperties = rocketMqProperties.getExtraConsumer()[consumerPropertiesIndex];
                this.messageListenerBeanId = "extraBootRocketMqMessageListener" + consumerPropertiesIndex;
            }
        }

        /**
         * When the listener bean is absent, the error is only logged and the method returns, so
         * startup continues with no consumer. Other lookup failures, such as a bean of the wrong
         * type, propagate.
         */
        @Override
        public void afterPropertiesSet() throws Exception {
            MessageListener rocketMqMessageListener;
            try {
                rocketMqMessageListener = applicationContext.getBean(messageListenerBeanId, MessageListener.class);
            } catch (NoSuchBeanDefinitionException e) {
                logger.error("", new IllegalStateException("bean id:[" + messageListenerBeanId + "] class:" +
                        "[org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently] " +
                        "is not exist in spring's context, 请声明，否则不会启用rocketmq消费!!!，请参考: http://wiki.example/spring-boot-ext/rocketmq"));
                return;
            }

            // The consumer group comes from the selected properties, so each consumer can use its
            // own group.
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(consumerProperties.getGroup());

            consumer.setNamesrvAddr(rocketMqProperties.getNameSrvAddr());
            consumer.setMaxReconsumeTimes(consumerProperties.getMaxReconsumeTimes());
            // A value of 0 or less keeps the client's default thread counts. Otherwise the minimum
            // equals the value and the maximum is at least 64: 8 gives min 8 and max 64, while 100
            // gives min 100 and max 100.
            if (consumerProperties.getConsumeThreadNums() > 0) {
                consumer.setConsumeThreadMin(consumerProperties.getConsumeThreadNums());
                consumer.setConsumeThreadMax(Math.max(consumerProperties.getConsumeThreadNums(), 64));
            }
            consumer.setMessageModel(consumerProperties.getMessageModelEnum());
            // A batch size of 1 means each listener call receives one message.
            consumer.setConsumeMessageBatchMaxSize(1);

            String topics = consumerProperties.getTopics();
            // Topics are comma separated and subscribed with tag "*", i.e. all tags; a null topics
            // value throws here. Each name is trimmed, so blanks around commas are ignored.
            String[] topicArr = topics.split(",");
            for (String topic : topicArr) {
                consumer.subscribe(topic.trim(), "*");
            }

            // A listener that implements neither interface is not registered, but the consumer is
            // still stored and later started.
            if (rocketMqMessageListener instanceof MessageListenerConcurrently) {
                consumer.registerMessageListener((MessageListenerConcurrently) rocketMqMessageListener);
            } else if (rocketMqMessageListener instanceof MessageListenerOrderly) {
                consumer.registerMessageListener((MessageListenerOrderly) rocketMqMessageListener);
            }
            // 由外层控制统一启动
            this.rocketMqConsumer = consumer;
        }

        /**
         * Returns null when afterPropertiesSet found no listener.
         */
        @Override
        public DefaultMQPushConsumer getObject() throws Exception {
            return rocketMqConsumer;
        }

        @Override
        public Class<?> getObjectType() {
            return DefaultMQPushConsumer.class;
        }

        @Override
        public boolean isSingleton() {
            return true;
        }

        /**
         * Shuts the consumer down first, then blocks up to 3 seconds for the consumer's
         * message-handling threads to finish.
         */
        @Override
        public void stop() {
            // 需要延迟消息关闭
            if (rocketMqConsumer != null) {
                rocketMqConsumer.shutdown();
                awaitShutdown(rocketMqConsumer,3);
            }
        }

        /**
         * 因rocketmq的{@link DefaultMQPushConsumer#shutdown()}并未等线程运行结束全部返回
         * 所以通过反射获取其线程池相关代码并调用并其{@link ExecutorService#awaitTermination(long, TimeUnit)}方法
         * @param defaultMQPushConsumer
         */
        private void awaitShutdown(DefaultMQPushConsumer defaultMQPushConsumer,int awaitMaxSeconds) {
            // Follows the chain consumer → defaultMQPushConsumerImpl → consumeMessageService →
            // consumeExecutor through the RocketMQ client's private fields.
            // ReflectionUtils.findField returns null when a name is absent, so each name must
            // exist in the client version in use or the next setAccessible throws. The executor
            // must be a ThreadPoolExecutor for the cast to succeed.
            Field fieldDefaultMQPushConsumerImpl = ReflectionUtils.findField(defaultMQPushConsumer.getClass(), "defaultMQPushConsumerImpl");
            fieldDefaultMQPushConsumerImpl.setAccessible(true);
            Object defaultMQPushConsumerImpl =  ReflectionUtils.getField(fieldDefaultMQPushConsumerImpl,defaultMQPushConsumer);
            Field fieldConsumeMessageService = ReflectionUtils.findField(defaultMQPushConsumerImpl.getClass(), "consumeMessageService");
            fieldConsumeMessageService.setAccessible(true);
            Object consumeMessageService = ReflectionUtils.getField(fieldConsumeMessageService,defaultMQPushConsumerImpl);
            Field fieldConsumeExecutor = ReflectionUtils.findField(consumeMessageService.getClass(), "consumeExecutor");
            fieldConsumeExecutor.setAccessible(true);
            ThreadPoolExecutor consumeExecutor = (ThreadPoolExecutor) ReflectionUtils.getField(fieldConsumeExecutor,consumeMessageService);
            try {
                // Returns when the pool terminates or when the timeout passes, and the boolean
                // result is ignored. It only waits, because shutdown was already called in stop.
                consumeExecutor.awaitTermination(awaitMaxSeconds,TimeUnit.SECONDS);
            } catch (InterruptedException e) {

            }
        }

        /**
         * Phase 1 for this consumer's stop.
         */
        @Override
        public int getPhase() {
            return 1;
        }
    }
}
