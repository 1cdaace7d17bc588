/*
 * Wraps a MessageListener so each consume call runs in a CAT transaction of type MQConsumer, named
 * by the message topic.
 */
package cn.com.belrezo.ext.autoconfigure.ons;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the user's ONS listener inside a CAT transaction "MQConsumer" named after the topic; an
 * error asks for a later redelivery.
 */
public class OnsMessageListenerWrapper implements MessageListener {

    private static final Logger logger = LoggerFactory.getLogger(OnsMessageListenerWrapper.class);

    private final MessageListener delegate;

    public OnsMessageListenerWrapper(MessageListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public Action consume(Message message, ConsumeContext context) {
        try {
            // When the delegate completes, its Action is returned unchanged.
            return CatUtils.executeInCatTransaction(() -> delegate.consume(message, context), "MQConsumer", message.getTopic());
        } catch (Throwable e) {
            logger.error("consume ons message failed, will reconsume later", e);
            return Action.ReconsumeLater;
        }
    }
}
