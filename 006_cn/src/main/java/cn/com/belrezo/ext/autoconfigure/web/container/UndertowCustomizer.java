/*
 * Undertow variant of the type-filtered customizer: it adds a builder hook that replaces
 * Undertow's worker with a new XNIO worker, built from the builder's own thread counts and
 * options, and keeps that worker for shutdown. In internal mode the hook reads the worker's task
 * pool by reflection and passes it to the base class, which starts the fail-fast drain. Graceful
 * shutdown waits up to 5 seconds for the worker, then forces it to stop.
 */
package cn.com.belrezo.ext.autoconfigure.web.container;

import cn.com.belrezo.ext.autoconfigure.core.DuibaServerProperties;
import cn.com.belrezo.ext.autoconfigure.threadpool.proxy.MonitorRunnable;

import io.undertow.Undertow;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.boot.context.embedded.undertow.UndertowBuilderCustomizer;
import org.springframework.boot.context.embedded.undertow.UndertowEmbeddedServletContainerFactory;
import org.xnio.OptionMap;
import org.xnio.Options;
import org.xnio.Xnio;
import org.xnio.XnioWorker;

/**
 * 设置Undertow的相关参数 例如业务线程池的大小
 *
 */
public class UndertowCustomizer extends SpecifiedEmbeddedServletContainerCustomizer<UndertowEmbeddedServletContainerFactory> {

    /**
     * Static, so every builder hook reads the properties given to the most recently constructed
     * instance.
     */
    private static volatile DuibaServerProperties duibaServerProperties;

    public UndertowCustomizer(DuibaServerProperties duibaServerProperties) {
        super(UndertowEmbeddedServletContainerFactory.class);
        UndertowCustomizer.duibaServerProperties = duibaServerProperties;
    }

    /**
     * Set by the builder hook and cleared on shutdown, so a second shutdownGracefully call does
     * nothing.
     */
    private volatile XnioWorker xnioWorker;

    @Override
    public void customizeSpecified(UndertowEmbeddedServletContainerFactory container) {
        container.addBuilderCustomizers(new UndertowBuilderCustomizer() {
            @Override
            public void customize(Undertow.Builder builder) {
                try {
                    // The builder's private fields are read by reflection, so the new worker keeps
                    // the thread counts and options already configured on the builder.
                    int ioThreads = (Integer) FieldUtils.readDeclaredField(builder, "ioThreads", true);
                    int workerThreads = (Integer) FieldUtils.readDeclaredField(builder, "workerThreads", true);
                    OptionMap.Builder workerOptions = (OptionMap.Builder) FieldUtils.readDeclaredField(builder, "workerOptions", true);
                    final Xnio xnio = Xnio.getInstance(Undertow.class.getClassLoader());
                    // Core and maximum task threads both equal workerThreads, which gives a
                    // fixed-size pool; the builder's own workerOptions are added after these
                    // settings.
                    final XnioWorker worker = xnio.createWorker(OptionMap.builder()
                            .set(Options.WORKER_IO_THREADS, ioThreads) //io线程数, 执行非阻塞的任务
                            .set(Options.CONNECTION_HIGH_WATER, 1000000) //连接数高水位
                            .set(Options.CONNECTION_LOW_WATER, 1000000) //连接数低水位
                            .set(Options.WORKER_TASK_CORE_THREADS, workerThreads) //阻塞任务线程池核心线程数, 执行servlet请求等阻塞操作
                            .set(Options.WORKER_TASK_MAX_THREADS, workerThreads) //阻塞任务线程池最大线程数
                            .set(Options.TCP_NODELAY, true)
                            .set(Options.CORK, true)
                            .addAll(workerOptions.getMap())
                            .getMap());
                    // The builder then uses this worker instead of creating its own.
                    builder.setWorker(worker);
                    UndertowCustomizer.this.xnioWorker = worker;

                    if (duibaServerProperties.isInternalMode()) {
                        /**
                         * 内部模式下对http业务线程池启用快速失败
                         */
                        Field taskPoolField = FieldUtils.getDeclaredField(XnioWorker.class,"taskPool",true);
                        // The cast assumes XNIO's private taskPool field holds a
                        // ThreadPoolExecutor.
                        ThreadPoolExecutor httpExecutor = (ThreadPoolExecutor) taskPoolField.get(worker);
                        failFastToHttpExecutor(httpExecutor);
                    }
                } catch (IllegalAccessException e) {
                    // Checked reflection and worker-creation failures are rethrown unchecked,
                    // which aborts container startup.
                    throw new RuntimeException("[NOTIFYME] will never be here", e);
                } catch (IOException e) {
                    throw new RuntimeException("[NOTIFYME] will never be here", e);
                }
            }
        });
    }

    @Override
    public void shutdownGracefully() {
        if (xnioWorker != null) {
            // shutdown stops new work from being accepted; awaitTermination then gives running
            // tasks time to finish.
            xnioWorker.shutdown();
            try {
                // The timeout is 5000 milliseconds. An interrupt is swallowed, and
                // shutdownNow runs straight after.
                xnioWorker.awaitTermination(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            // Forced only when the 5-second wait ended before the worker terminated.
            if (!xnioWorker.isTerminated()) {
                xnioWorker.shutdownNow();
            }
            xnioWorker = null;
        }
    }

    /**
     * Wraps the Runnable argument of any execute call in MonitorRunnable, the type whose submit
     * time the fail-fast drain reads, replacing it in the argument array before proceeding; every
     * other call proceeds unchanged.
     */
    private static class XnioWorkerMethodInterceptor implements MethodInterceptor {
        public XnioWorkerMethodInterceptor() {
        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            Method method = invocation.getMethod();
            if (method.getName().equals("execute")) {
                Runnable runnable = (Runnable) invocation.getArguments()[0];
                runnable = new MonitorRunnable(runnable);
                invocation.getArguments()[0] = runnable;
                return invocation.proceed();
            } else {
                return invocation.proceed();
            }
        }
    }
}
