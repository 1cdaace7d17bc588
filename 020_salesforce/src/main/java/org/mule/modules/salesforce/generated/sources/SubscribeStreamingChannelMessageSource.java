/*
 * Subscribes a flow to a Salesforce streaming channel without replay settings, and ends that
 * subscription when the source stops. start() converts the configured channel to the type declared
 * by its marker field. It then calls the connector's subscribeStreamingChannel through the module
 * object's process template, passing an error-aware callback wrapped around this source. The
 * returned StopSourceCallback is stored, and stop() uses it if present.
 */
package org.mule.modules.salesforce.generated.sources;

import java.util.List;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.callback.SourceCallback;
import org.mule.api.callback.StopSourceCallback;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.source.ClusterizableMessageSource;
import org.mule.config.i18n.CoreMessages;
import org.mule.devkit._3._9._10.internal.source.ErrorAwareSourceCallback;
import org.mule.modules.salesforce.SalesforceConnector;
import org.mule.security.oauth.callback.ProcessCallback;
import org.mule.security.oauth.processor.AbstractListeningMessageProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscribeStreamingChannelMessageSource
    extends AbstractListeningMessageProcessor
    implements FlowConstructAware, MuleContextAware, Startable, Stoppable, ClusterizableMessageSource
{

    private static Logger logger = LoggerFactory.getLogger(SubscribeStreamingChannelMessageSource.class);
    /**
     * Holds the raw configured channel. The typed field below it is not assigned here and serves
     * only as the reflective conversion target.
     */
    protected Object streamingChannel;
    protected String _streamingChannelType;
    /**
     * Remains null if start() fails before the connector returns, which makes stop() do nothing.
     */
    private StopSourceCallback stopSourceCallback;

    public SubscribeStreamingChannelMessageSource(String operationName) {
        super(operationName);
    }

    public void initialise()
        throws InitialisationException
    {
    }

    /**
     * Stored unconverted; conversion happens in start().
     */
    public void setStreamingChannel(Object streamingChannel) {
        this.streamingChannel = streamingChannel;
    }

    @Override
    public void start()
        throws MuleException
    {
        Object moduleObject = null;
        try {
            // The module object must be a ProcessAdapter, since its process template runs the
            // subscription call.
            moduleObject = findOrCreate(null, false, null);
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter) moduleObject).getProcessTemplate();
            final SourceCallback sourceCallback = new ErrorAwareSourceCallback(this);
            // The declared type of _streamingChannelType tells transform() what to convert the configured value to
            final String transformedStreamingChannel = ((String) this.transform(getMuleContext(), ((MuleEvent) (null)), this.getClass().getDeclaredField("_streamingChannelType").getGenericType(), null, this.streamingChannel));
            // The channel is converted before this call. A conversion or field-lookup failure
            // lands in the generic catch, and no subscription is made.
            processTemplate.execute(new ProcessCallback<Object, Object> () {


                public List<Class<? extends Exception>> getManagedExceptions() {
                    return null;
                }

                public boolean isProtected() {
                    return false;
                }

                public Object process(Object object)
                    throws Exception
                {
                    // The returned handle is what stop() later uses to end the subscription.
                    SubscribeStreamingChannelMessageSource.this.stopSourceCallback = ((SalesforceConnector) object).subscribeStreamingChannel(transformedStreamingChannel, sourceCallback);
                    return null;
                }

            }
            , null, ((MuleEvent) null));
        } catch (MessagingException me) {
            // The exception's own event is passed to the flow's exception listener.
            this.getFlowConstruct().getExceptionListener().handleException(me, me.getEvent());
        } catch (InterruptedException e) {
            // An interruption is logged at debug level only, and start() returns normally.
            logger.debug("The thread of SubscribeStreamingChannel Message Source has been interrupted, probably the flow or the application is being stopped.", e);
        } catch (Exception e) {
            // Other failures go to the Mule context's exception listener and are not rethrown.
            this.getMuleContext().getExceptionListener().handleException(e);
        }
    }

    @Override
    public void stop()
        throws MuleException
    {
        if (stopSourceCallback!= null) {
            try {
                stopSourceCallback.stop();
            } catch (Exception e) {
                // Stop failures are rethrown as a MessagingException with a null event and a
                // failedToStop message for subscribeStreamingChannel.
                throw new MessagingException(CoreMessages.failedToStop("subscribeStreamingChannel"), ((MuleEvent) null), e);
            }
        }
    }

}
