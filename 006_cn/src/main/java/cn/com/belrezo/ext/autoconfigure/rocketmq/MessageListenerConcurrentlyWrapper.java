/*
 * Decorates a concurrent RocketMQ listener. Each batch goes to the delegate through
 * CatUtils.executeInCatTransaction with type MQConsumer. Any throwable is logged and turned into a
 * retry status instead of escaping to the consumer.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Runs the user's listener inside a CAT transaction "MQConsumer" named after the topic; an error
 * asks for a later redelivery.
 */
public class MessageListenerConcurrentlyWrapper implements MessageListenerConcurrently {

    private static final Logger logger = LoggerFactory.getLogger(MessageListenerConcurrentlyWrapper.class);

    private final MessageListenerConcurrently delegate;

    public MessageListenerConcurrentlyWrapper(MessageListenerConcurrently delegate) {
        this.delegate = delegate;
    }

    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
        try {
            // The transaction is named after the first message's topic only; an empty batch gives
            // an empty name.
            return CatUtils.executeInCatTransaction(() -> delegate.consumeMessage(msgs, context),
                    "MQConsumer", msgs.isEmpty() ? "" : msgs.get(0).getTopic());
        } catch (Throwable e) {
            logger.error("consume rocketmq message failed", e);
            // Returning RECONSUME_LATER instead of rethrowing makes the broker redeliver the batch
            // later.
            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }
    }
}
