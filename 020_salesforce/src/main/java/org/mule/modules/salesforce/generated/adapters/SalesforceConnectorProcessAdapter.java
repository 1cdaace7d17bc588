/*
 * Lets code holding this connector run a ProcessCallback against it. Both execute variants of the
 * returned template ignore the processor, filter, event and message. Each invokes the callback
 * directly on this same instance, with no retry, session check or reconnection around it.
 */
package org.mule.modules.salesforce.generated.adapters;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.modules.salesforce.SalesforceConnector;
import org.mule.security.oauth.callback.ProcessCallback;

/**
 * The module object the message sources find: the connector, running each operation callback on
 * itself.
 */
public class SalesforceConnectorProcessAdapter extends SalesforceConnector implements ProcessAdapter<SalesforceConnectorProcessAdapter> {

    @Override
    public <T> ProcessTemplate<T, SalesforceConnectorProcessAdapter> getProcessTemplate() {
        // The adapter captured here is what every callback receives as its module object.
        final SalesforceConnectorProcessAdapter object = this;
        return new ProcessTemplate<T, SalesforceConnectorProcessAdapter>() {

            @Override
            public T execute(ProcessCallback<T, SalesforceConnectorProcessAdapter> processCallback, MessageProcessor messageProcessor, MuleEvent event) throws Exception {
                return processCallback.process(object);
            }

            @Override
            public T execute(ProcessCallback<T, SalesforceConnectorProcessAdapter> processCallback, Filter filter, MuleMessage message) throws Exception {
                return processCallback.process(object);
            }
        };
    }
}
