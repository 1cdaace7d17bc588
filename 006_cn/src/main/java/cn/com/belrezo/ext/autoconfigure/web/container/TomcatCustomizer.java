/*
 * Customizes the embedded Tomcat. Every context gets the Duiba context customizer. In internal
 * mode, a connector whose handler is an AbstractProtocol gets a replacement executor that wraps
 * its tasks in MonitorRunnable. That executor is kept in a volatile field so shutdownGracefully
 * can drain it later.
 */
package cn.com.belrezo.ext.autoconfigure.web.container;

import cn.com.belrezo.ext.autoconfigure.core.DuibaServerProperties;
import cn.com.belrezo.ext.autoconfigure.threadpool.proxy.MonitorRunnable;
import org.apache.coyote.AbstractProtocol;
import org.apache.coyote.ProtocolHandler;
import org.apache.tomcat.util.threads.TaskQueue;
import org.apache.tomcat.util.threads.TaskThreadFactory;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;

import java.util.concurrent.TimeUnit;

/**
 * 设置Tomcat的相关参数：内部模式下业务线程池换成可监控的线程池并启用快速失败
 */
public class TomcatCustomizer extends SpecifiedEmbeddedServletContainerCustomizer<TomcatEmbeddedServletContainerFactory> {

    private final DuibaServerProperties duibaServerProperties;

    /**
     * Set inside the connector customizer and read during shutdown, so it is declared volatile.
     */
    private volatile TomcatMonitorThreadPoolExecutor httpExecutor;

    public TomcatCustomizer(DuibaServerProperties duibaServerProperties) {
        super(TomcatEmbeddedServletContainerFactory.class);
        this.duibaServerProperties = duibaServerProperties;
    }

    @Override
    public void customizeSpecified(TomcatEmbeddedServletContainerFactory container) {
        container.addContextCustomizers(new DuibaTomcatContextCustomizer());
        // Outside internal mode the connector keeps Tomcat's own executor.
        if (!duibaServerProperties.isInternalMode()) {
            return;
        }
        container.addConnectorCustomizers(connector -> {
            ProtocolHandler handler = connector.getProtocolHandler();
            // Handlers that are not an AbstractProtocol offer no executor setting here and are
            // left unchanged.
            if (!(handler instanceof AbstractProtocol)) {
                return;
            }
            AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
            TaskQueue queue = new TaskQueue();
            // Sized from the protocol's minimum spare threads and maximum threads, with a
            // 60-second keep-alive and daemon threads named with the http-exec- prefix.
            TomcatMonitorThreadPoolExecutor executor = new TomcatMonitorThreadPoolExecutor(protocol.getMinSpareThreads(),
                    protocol.getMaxThreads(), 60, TimeUnit.SECONDS, queue,
                    new TaskThreadFactory("http-exec-", true, Thread.NORM_PRIORITY));
            // Tomcat's TaskQueue asks its parent pool whether to queue a task or start another
            // thread. The parent can only be set once the executor exists, because the executor's
            // constructor takes the queue.
            queue.setParent(executor);
            protocol.setExecutor(executor);
            httpExecutor = executor;
            failFastToHttpExecutor(executor);
        });
    }

    @Override
    public void shutdownGracefully() {
        // Stops taking new work, waits up to five seconds for running tasks, then interrupts
        // whatever is left. An interrupt received during the wait is restored.
        TomcatMonitorThreadPoolExecutor executor = httpExecutor;
        if (executor != null) {
            executor.shutdown();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            executor.shutdownNow();
            // Cleared so that a second call does nothing.
            httpExecutor = null;
        }
    }

    /**
     * Tomcat's pool, with every task wrapped in {@link MonitorRunnable} so the fail-fast scan can
     * see how long it has waited.
     */
    public static class TomcatMonitorThreadPoolExecutor extends org.apache.tomcat.util.threads.ThreadPoolExecutor {

        public TomcatMonitorThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                               TaskQueue workQueue, TaskThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        @Override
        public void execute(Runnable command, long timeout, TimeUnit unit) {
            // Tasks that are already wrapped are passed through unchanged, so the submit time
            // recorded first is kept.
            super.execute(command instanceof MonitorRunnable ? command : new MonitorRunnable(command), timeout, unit);
        }
    }
}
