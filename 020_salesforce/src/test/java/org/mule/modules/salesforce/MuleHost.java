/*
 * Gives a test what the Mule runtime would otherwise give a message source. The constructor builds
 * and starts a default Mule context in a new temporary working directory and creates a flow. wire
 * attaches a source to both, with a listener that queues payloads. close disposes the context and
 * deletes the directory. Errors reported to the context's exception listener and payloads reaching
 * the flow pile up in two unbounded queues, which tests read with poll.
 */
package org.mule.modules.salesforce;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.FileUtils;
import org.mule.api.MuleContext;
import org.mule.api.exception.RollbackSourceCallback;
import org.mule.api.exception.SystemExceptionHandler;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.config.builders.DefaultsConfigurationBuilder;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextBuilder;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.security.oauth.processor.AbstractListeningMessageProcessor;

/**
 * Does the Mule host's part for a message source: a started Mule context, whose exception listener
 * keeps every error it is given, and a flow whose listener keeps every payload it is given.
 */
public class MuleHost implements AutoCloseable {
    public final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
    public final BlockingQueue<Exception> errors = new LinkedBlockingQueue<Exception>();
    /**
     * Field initializers run before the constructor body, so the directory already exists when the
     * configuration is pointed at it.
     */
    private final File workingDirectory = Files.createTempDirectory("mule").toFile();
    private final MuleContext context;
    private final Flow flow;

    public MuleHost() throws Exception {
        DefaultMuleConfiguration configuration = new DefaultMuleConfiguration();
        configuration.setWorkingDirectory(workingDirectory.getPath());
        DefaultMuleContextBuilder builder = new DefaultMuleContextBuilder();
        builder.setMuleConfiguration(configuration);
        context = new DefaultMuleContextFactory().createMuleContext(new DefaultsConfigurationBuilder(), builder);
        final SystemExceptionHandler handler = context.getExceptionListener();
        // The wrapper records each exception and still passes it on to the listener the context
        // had, so the default handling is kept.
        context.setExceptionListener(new SystemExceptionHandler() {
            @Override
            public void handleException(Exception exception, RollbackSourceCallback rollbackMethod) {
                errors.add(exception);
                handler.handleException(exception, rollbackMethod);
            }

            @Override
            public void handleException(Exception exception) {
                errors.add(exception);
                handler.handleException(exception);
            }
        });
        context.start();
        flow = new Flow("streaming", context);
    }

    /**
     * Sets the source's module object (the connector), Mule context, flow and listener, as the
     * host does before starting it.
     */
    public <S extends AbstractListeningMessageProcessor> S wire(S source, SalesforceConnector connector) {
        source.setModuleObject(connector);
        source.setMuleContext(context);
        source.setFlowConstruct(flow);
        // The listener hands the event back unchanged after queuing its payload, so the source
        // sees an ordinary flow result.
        source.setListener(event -> {
            received.add(event.getMessage().getPayload());
            return event;
        });
        return source;
    }

    @Override
    public void close() {
        // The context is disposed before its working directory is deleted, so it has stopped using
        // the folder first.
        context.dispose();
        FileUtils.deleteQuietly(workingDirectory);
    }
}
