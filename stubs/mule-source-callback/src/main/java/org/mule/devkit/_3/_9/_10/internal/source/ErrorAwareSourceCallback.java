// Stand-in for the DevKit 3.9 generated support class: hands each pushed message to the message source and logs what its flow throws.
package org.mule.devkit._3._9._10.internal.source;

import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.callback.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorAwareSourceCallback implements SourceCallback {

    private static final Logger logger = LoggerFactory.getLogger(ErrorAwareSourceCallback.class);

    private final SourceCallback source;

    public ErrorAwareSourceCallback(SourceCallback source) {
        this.source = source;
    }

    public Object process() throws Exception {
        try {
            return source.process();
        } catch (Exception e) {
            throw logged(e);
        }
    }

    public Object process(Object payload) throws Exception {
        try {
            return source.process(payload);
        } catch (Exception e) {
            throw logged(e);
        }
    }

    public Object process(Object payload, Map<String, Object> properties) throws Exception {
        try {
            return source.process(payload, properties);
        } catch (Exception e) {
            throw logged(e);
        }
    }

    public MuleEvent processEvent(MuleEvent event) throws MuleException {
        try {
            return source.processEvent(event);
        } catch (MuleException e) {
            throw logged(e);
        }
    }

    private <E extends Exception> E logged(E e) {
        logger.error("The flow of message source " + source + " failed to process a message", e);
        return e;
    }
}
