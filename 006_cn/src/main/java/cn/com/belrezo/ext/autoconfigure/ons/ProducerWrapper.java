/*
 * Decorates an ONS Producer. The synchronous send runs inside a CAT transaction of type
 * MQProducer, named by the topic, while every other method passes straight to the wrapped
 * producer.
 */
package cn.com.belrezo.ext.autoconfigure.ons;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;

import java.util.Properties;
import java.util.concurrent.ExecutorService;

/**
 * The ONS producer bean: delegates to the client's producer, each synchronous send being a CAT
 * transaction "MQProducer" named after the topic.
 */
public class ProducerWrapper implements Producer {

    private final Producer delegate;

    public ProducerWrapper(Producer delegate) {
        this.delegate = delegate;
    }

    @Override
    public SendResult send(Message message) {
        try {
            return CatUtils.executeInCatTransaction(() -> delegate.send(message), "MQProducer", message.getTopic());
        } catch (RuntimeException e) {
            // Runtime exceptions from the send or from the CAT wrapper pass through unchanged.
            throw e;
        } catch (Throwable e) {
            // Any other Throwable, checked exceptions and Errors alike, is wrapped in
            // IllegalStateException, since send declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void sendOneway(Message message) {
        // One-way and async sends are not recorded in CAT; they go to the delegate directly.
        delegate.sendOneway(message);
    }

    @Override
    public void sendAsync(Message message, SendCallback sendCallback) {
        delegate.sendAsync(message, sendCallback);
    }

    @Override
    public void setCallbackExecutor(ExecutorService callbackExecutor) {
        delegate.setCallbackExecutor(callbackExecutor);
    }

    @Override
    public boolean isStarted() {
        return delegate.isStarted();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void updateCredential(Properties credentialProperties) {
        delegate.updateCredential(credentialProperties);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }
}
