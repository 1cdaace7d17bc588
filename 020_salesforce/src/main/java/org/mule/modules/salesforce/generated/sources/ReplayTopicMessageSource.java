/*
 * Subscribes a flow to a Salesforce topic with replay settings, and ends that subscription when
 * the source stops. start() converts the topic, replay option, replay id and auto-replay flag to
 * the types of their marker fields. It then calls the connector's replayTopic through the module
 * object's process template and keeps the returned StopSourceCallback. stop() calls that callback
 * only if start() got far enough to store it.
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

public class ReplayTopicMessageSource
    extends AbstractListeningMessageProcessor
    implements FlowConstructAware, MuleContextAware, Startable, Stoppable, ClusterizableMessageSource
{

    private static Logger logger = LoggerFactory.getLogger(ReplayTopicMessageSource.class);
    /**
     * Each Object field holds a raw configured value. The typed field after it is not assigned
     * here; start() only reads its declared type reflectively as the conversion target.
     */
    protected Object topic;
    protected String _topicType;
    protected Object replayOption;
    protected ReplayOption _replayOptionType;
    protected Object replayId;
    protected String _replayIdType;
    protected Object autoReplay;
    protected boolean _autoReplayType;
    /**
     * Null until replayTopic returns inside start(), so stop() does nothing after a failed start.
     */
    private StopSourceCallback stopSourceCallback;

    public ReplayTopicMessageSource(String operationName) {
        super(operationName);
    }

    public void initialise()
        throws InitialisationException
    {
    }

    /**
     * Values are stored unconverted; start() converts them, so conversion errors appear there.
     */
    public void setAutoReplay(Object autoReplay) {
        this.autoReplay = autoReplay;
    }

    public void setReplayOption(Object replayOption) {
        this.replayOption = replayOption;
    }

    public void setTopic(Object topic) {
        this.topic = topic;
    }

    public void setReplayId(Object replayId) {
        this.replayId = replayId;
    }

    @Override
    public void start()
        throws MuleException
    {
        Object moduleObject = null;
        try {
            // The module object found here must be a ProcessAdapter, because its process template
            // runs the connector call.
            moduleObject = findOrCreate(null, false, null);
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter) moduleObject).getProcessTemplate();
            final SourceCallback sourceCallback = new ErrorAwareSourceCallback(this);
            // The declared types of the _xxxType fields tell transform() what to convert each configured value to
            final String transformedTopic = ((String) this.transform(getMuleContext(), ((MuleEvent) (null)), this.getClass().getDeclaredField("_topicType").getGenericType(), null, this.topic));
            // The lookup uses only the runtime class's own declared fields. A renamed marker field
            // throws NoSuchFieldException, which the generic catch handles without subscribing.
            final ReplayOption transformedReplayOption = ((ReplayOption) this.transform(getMuleContext(), ((MuleEvent) (null)), this.getClass().getDeclaredField("_replayOptionType").getGenericType(), null, this.replayOption));
            final String transformedReplayId = ((String) this.transform(getMuleContext(), ((MuleEvent) (null)), this.getClass().getDeclaredField("_replayIdType").getGenericType(), null, this.replayId));
            // The marker is a primitive boolean, so the target type is boolean.class, and the
            // returned Object is cast to Boolean.
            final Boolean transformedAutoReplay = ((Boolean) this.transform(getMuleContext(), ((MuleEvent) (null)), this.getClass().getDeclaredField("_autoReplayType").getGenericType(), null, this.autoReplay));
            // All four conversions finish before the connector is invoked. Their results are final
            // so the anonymous callback can capture them.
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
                    // Storing the returned handle is the only way stop() can later end this topic
                    // subscription.
                    ReplayTopicMessageSource.this.stopSourceCallback = ((SalesforceConnector) object).replayTopic(transformedTopic, transformedReplayOption, transformedReplayId, transformedAutoReplay, sourceCallback);
                    return null;
                }

            }
            , null, ((MuleEvent) null));
        } catch (MessagingException me) {
            // The exception's own event goes to the flow's exception listener together with it.
            this.getFlowConstruct().getExceptionListener().handleException(me, me.getEvent());
        } catch (InterruptedException e) {
            // An interruption is logged at debug level only, and start() returns without an error.
            logger.debug("The thread of ReplayTopic Message Source has been interrupted, probably the flow or the application is being stopped.", e);
        } catch (Exception e) {
            // Other failures, such as conversion or field-lookup errors, go to the Mule context's
            // exception listener instead of propagating.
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
                // Stop failures are wrapped in a MessagingException with a null event and a
                // failedToStop message for replayTopic.
                throw new MessagingException(CoreMessages.failedToStop("replayTopic"), ((MuleEvent) null), e);
            }
        }
    }

}
