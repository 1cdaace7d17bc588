/*
 * Decorates an orderly RocketMQ listener. The delegate runs through
 * CatUtils.executeInCatTransaction with type MQConsumer. A throwable is logged and answered with a
 * suspend status instead of being propagated.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Runs the user's orderly listener inside a CAT transaction "MQConsumer" named after the topic;
 * an error suspends the queue for a moment.
 */
public class MessageListenerOrderlyWrapper implements MessageListenerOrderly {

    private static final Logger logger = LoggerFactory.getLogger(MessageListenerOrderlyWrapper.class);

    private final MessageListenerOrderly delegate;

    public MessageListenerOrderlyWrapper(MessageListenerOrderly delegate) {
        this.delegate = delegate;
    }

    @Override
    public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
        try {
            // Named after the first message's topic only; an empty batch yields an empty name.
            return CatUtils.executeInCatTransaction(() -> delegate.consumeMessage(msgs, context),
                    "MQConsumer", msgs.isEmpty() ? "" : msgs.get(0).getTopic());
        } catch (Throwable e) {
            logger.error("consume rocketmq message failed", e);
            // Suspending the queue retries the same batch on that queue before later messages, so
            // message order is kept.
            return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
        }
    }
}
