/*
 * Subscribes a flow to a Salesforce streaming channel with replay settings, and ends that
 * subscription when the source stops. The setters store raw configured values. start() converts
 * each value to the type declared by its paired marker field, then runs the connector's
 * replayStreamingChannel call through the module object's process template, passing it an
 * error-aware callback wrapped around this source. The StopSourceCallback returned by that call is
 * kept in a field, and stop() uses it to end the subscription.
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
import org.mule.modules.salesforce.streaming.generic.ReplayOption;
import org.mule.security.oauth.callback.ProcessCallback;
import org.mule.security.oauth.processor.AbstractListeningMessageProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayStreamingChannelMessageSource
    extends AbstractListeningMessageProcessor
    implements FlowConstructAware, MuleContextAware, Startable, Stoppable, ClusterizableMessageSource
{

    private static Logger logger = LoggerFactory.getLogger(ReplayStreamingChannelMessageSource.class);
    /**
     * Each Object field holds a raw configured value that may still need conversion. The typed
     * field after it is not assigned in this class; start() only reads its declared type by
     * reflection.
     */
    protected Object streamingChannel;
    protected String _streamingChannelType;
    protected Object replayOption;
    protected ReplayOption _replayOptionType;
    protected Object replayId;
    protected String _replayIdType;
    protected Object autoReplay;
    protected boolean _autoReplayType;
    protected Object bufferSizeInBytes;
    protected Long _bufferSizeInBytesType;
    /**
     * Stays null until the connector call inside start() returns. If start() failed before that
     * point, stop() finds null and does nothing.
     */
    private StopSourceCallback stopSourceCallback;

    public ReplayStreamingChannelMessageSource(String operationName) {
        super(operationName);
    }

    public void initialise()
        throws InitialisationException
    {
    }

    /**
     * The setters only store the value. Conversion waits until start(), so a value that cannot be
     * converted fails there, not here.
     */
    public void setAutoReplay(Object autoReplay) {
        this.autoReplay = autoReplay;
    }

    public void setReplayOption(Object replayOption) {
        this.replayOption = replayOption;
    }

    public void setReplayId(Object replayId) {
        this.replayId = replayId;
    }

    public void setBufferSizeInBytes(Object bufferSizeInBytes) {
        this.bufferSizeInBytes = bufferSizeInBytes;
    }

    public void setStreamingChannel(Object streamingChannel) {
        this.streamingChannel = streamingChannel;
    }

    @Override
    public void start()
        throws MuleException
    {
        Object moduleObject = null;
        try {
            // Looks up the module object whose process template will run the connector call. The
            // cast on the next line requires this object to be a ProcessAdapter.
            moduleObject = findOrCreate(null, false, null);
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter) moduleObject).getProcessTemplate();
            // The connector gets this wrapper around the source rather than the source itself.
            final SourceCallback sourceCallback = new ErrorAwareSourceCallback(this);
            // The declared types of the _xxxType fields tell transform() what to convert each configured value to
            final String transformedStreamingChannel = ((String) this.transform(getMuleContext(), ((MuleEvent) (null)), this.getClass().getDeclaredField("_streamingChannelType").getGenericType(), null, this.streamingChannel));
            // getDeclaredField searches only the runtime class's own fields. Renaming a marker
            // field, or instantiating a subclass, gives a NoSuchFieldException. That exception is
            // caught by the generic handler below, and no subscription is made.
            final ReplayOption transformedReplayOption = ((ReplayOption) this.transform(getMuleContext(), ((MuleEvent) (null)), this.getClass().getDeclaredField("_replayOptionType").getGenericType(), null, this.replayOption));
            final String transformedReplayId = ((String) this.transform(getMuleContext(), ((MuleEvent) (null)), this.getClass().getDeclaredField("_replayIdType").getGenericType(), null, this.replayId));
            // _autoReplayType is a primitive boolean, so the target type passed is boolean.class.
            // The converted value comes back as an Object and is cast to the wrapper Boolean.
            final Boolean transformedAutoReplay = ((Boolean) this.transform(getMuleContext(), ((MuleEvent) (null)), this.getClass().getDeclaredField("_autoReplayType").getGenericType(), null, this.autoReplay));
            final Long transformedBufferSizeInBytes = ((Long) this.transform(getMuleContext(), ((MuleEvent) (null)), this.getClass().getDeclaredField("_bufferSizeInBytesType").getGenericType(), null, this.bufferSizeInBytes));
            // Every conversion finishes before this call, so the connector is invoked only when
            // all five values have converted. They are final locals so the anonymous callback can
            // capture them.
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
                    // Saving the handle the connector returns is what lets stop() end this
                    // subscription later.
                    ReplayStreamingChannelMessageSource.this.stopSourceCallback = ((SalesforceConnector) object).replayStreamingChannel(transformedStreamingChannel, transformedReplayOption, transformedReplayId, transformedAutoReplay, transformedBufferSizeInBytes, sourceCallback);
                    return null;
                }

            }
            , null, ((MuleEvent) null));
        } catch (MessagingException me) {
            // A MessagingException carries its own event, which is passed to the flow's exception
            // listener along with the exception.
            this.getFlowConstruct().getExceptionListener().handleException(me, me.getEvent());
        } catch (InterruptedException e) {
            // An interruption is only logged at debug level and not rethrown, so start() returns
            // normally.
            logger.debug("The thread of ReplayStreamingChannel Message Source has been interrupted, probably the flow or the application is being stopped.", e);
        } catch (Exception e) {
            // Any other failure, including a failed conversion or field lookup, goes to the Mule
            // context's exception listener. start() does not rethrow it.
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
                // A failure while stopping is rethrown as a MessagingException with a null event
                // and a message built from CoreMessages.failedToStop for this operation.
                throw new MessagingException(CoreMessages.failedToStop("replayStreamingChannel"), ((MuleEvent) null), e);
            }
        }
    }

}
