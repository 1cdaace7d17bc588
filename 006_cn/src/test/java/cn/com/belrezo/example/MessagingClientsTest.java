/*
 * Boots a non-web Spring context with the init-server, RocketMQ and ONS auto-configurations and a
 * set of duiba.rocketmq and duiba.ons properties. It then fetches the producer and consumer beans
 * by name and checks that each carries the group, name-server address, message model, listener
 * wrapper and subscriptions the properties gave. Try-with-resources closes the context once the
 * checks end.
 */
package cn.com.belrezo.example;

import cn.com.belrezo.ext.autoconfigure.initserver.InitServerAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.ons.OnsAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.ons.ProducerWrapper;
import cn.com.belrezo.ext.autoconfigure.rocketmq.DefaultMQProducerWrapper;
import cn.com.belrezo.ext.autoconfigure.rocketmq.MessageListenerConcurrentlyWrapper;
import cn.com.belrezo.ext.autoconfigure.rocketmq.RocketMqAutoConfiguration;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.Producer;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * RocketMQ and ONS producer and consumer beans built from {@code duiba.rocketmq.*} and
 * {@code duiba.ons.*} (no name server here: the clients are built, not connected).
 */
public class MessagingClientsTest {

    /**
     * Acts as the application: it imports the three auto-configurations and defines one listener
     * bean for each client kind.
     */
    @Configuration
    @Import({InitServerAutoConfiguration.class, RocketMqAutoConfiguration.class, OnsAutoConfiguration.class})
    static class Host {

        // Acknowledges every batch, so the test depends only on the consumer being built, never on
        // how messages are handled.
        @Bean
        public MessageListenerConcurrently bootRocketMqMessageListener() {
            return (msgs, context) -> ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }

        @Bean
        public MessageListener bootOnsMessageListener() {
            return (message, context) -> Action.CommitMessage;
        }
    }

    @Test
    public void clientsAreBuiltFromTheirProperties() throws Exception {
        // The ONS settings reuse the RocketMQ name-server address, and the comma list
        // orders,refunds is expected to become two subscriptions, checked below.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Host.class).web(false).properties(
                "duiba.rocketmq.name-srv-addr=127.0.0.1:9876",
                "duiba.rocketmq.producer.enable=true", "duiba.rocketmq.producer.group=example-producer",
                "duiba.rocketmq.consumer.enable=true", "duiba.rocketmq.consumer.group=example-consumer",
                "duiba.rocketmq.consumer.topics=orders,refunds", "duiba.rocketmq.consumer.message-model=broadcasting",
                "duiba.ons.access-key=ak", "duiba.ons.secret-key=sk", "duiba.ons.name-srv-addr=127.0.0.1:9876",
                "duiba.ons.producer.enable=true", "duiba.ons.producer.group=GID_example",
                "duiba.ons.consumer.enable=true", "duiba.ons.consumer.group=GID_example", "duiba.ons.consumer.topics=orders").run()) {
            DefaultMQProducer producer = context.getBean("rocketMqProducer", DefaultMQProducer.class);
            // The bean is the wrapper subclass, yet it can still be fetched by the base
            // DefaultMQProducer type.
            assertTrue(producer instanceof DefaultMQProducerWrapper);
            assertEquals("example-producer", producer.getProducerGroup());
            assertEquals("127.0.0.1:9876", producer.getNamesrvAddr());

            DefaultMQPushConsumer consumer = context.getBean("rocketMqConsumer", DefaultMQPushConsumer.class);
            assertEquals("example-consumer", consumer.getConsumerGroup());
            // The lowercase value broadcasting in the property ends up as
            // MessageModel.BROADCASTING.
            assertEquals(MessageModel.BROADCASTING, consumer.getMessageModel());
            // The consumer holds a MessageListenerConcurrentlyWrapper, not the lambda that Host
            // defines.
            assertTrue(consumer.getMessageListener() instanceof MessageListenerConcurrentlyWrapper);
            // containsAll rather than equality, so any extra subscriptions on the consumer do not
            // fail the check.
            assertTrue(consumer.getDefaultMQPushConsumerImpl().getSubscriptionInner().keySet().containsAll(
                    java.util.Arrays.asList("orders", "refunds")));

            assertTrue(context.getBean("onsProducer", Producer.class) instanceof ProducerWrapper);
            // For the ONS consumer, only its existence is checked.
            assertNotNull(context.getBean("onsConsumer", Consumer.class));
        }
    }
}
