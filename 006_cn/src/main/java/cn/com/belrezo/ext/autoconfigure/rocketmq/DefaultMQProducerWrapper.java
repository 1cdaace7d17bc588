/*
 * Passes each synchronous send(Message) of the RocketMQ producer to
 * CatUtils.executeInCatTransaction with type MQProducer and the message topic, and returns the
 * send result.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.exception.RemotingException;

/**
 * The producer bean: each synchronous send is a CAT transaction "MQProducer" named after the topic.
 */
public class DefaultMQProducerWrapper extends DefaultMQProducer {

    @Override
    public SendResult send(Message msg) throws MQClientException, RemotingException, MQBrokerException, InterruptedException {
        // Exceptions that send declares, and unchecked ones, are rethrown unchanged. Any other
        // throwable, an Error included, is wrapped in IllegalStateException.
        try {
            return CatUtils.executeInCatTransaction(() -> super.send(msg), "MQProducer", msg.getTopic());
        } catch (MQClientException | RemotingException | MQBrokerException | InterruptedException | RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
