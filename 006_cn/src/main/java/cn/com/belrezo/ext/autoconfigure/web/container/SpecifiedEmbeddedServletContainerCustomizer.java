/*
 * Base for embedded servlet container customizers that act only when the container factory is an
 * instance of the class given to the constructor, delegating to customizeSpecified. A subclass
 * that hands its HTTP worker pool to failFastToHttpExecutor starts a single scheduler that, while
 * that pool is saturated, moves requests waiting over 50ms into a separate pool whose thread names
 * make FailFastFilter reject them. On bean destruction the subclass shuts down gracefully first,
 * then the scheduler and the overflow pool are stopped at once.
 */
package cn.com.belrezo.ext.autoconfigure.web.container;

import cn.com.duiba.wolf.threadpool.NamedThreadFactory;
import cn.com.belrezo.ext.autoconfigure.threadpool.proxy.MonitorRunnable;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerCustomizer;

/**
 * 只对指定类型的Servlet容器生效的定制器
 */
public abstract class SpecifiedEmbeddedServletContainerCustomizer<T extends ConfigurableEmbeddedServletContainer> implements
        EmbeddedServletContainerCustomizer, DisposableBean {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public static final String HTTP_FAIL_FAST_THREAD_NAME_PREFIX = "HttpFailFastThread";

    private Class<T> factoryClass;
    /**
     * Volatile because the scheduler thread reads these fields after the container-setup thread
     * writes them.
     */
    private volatile ThreadPoolExecutor httpExecutor;
    private volatile ThreadPoolExecutor httpFailFastExecutor;
    private volatile ScheduledExecutorService scheduledExecutorService;

    /**
     * 构造函数，需要指定工厂类
     *
     * @param factoryClass
     */
    public SpecifiedEmbeddedServletContainerCustomizer(Class<T> factoryClass) {
        this.factoryClass = factoryClass;
    }

    @Override
    public void customize(ConfigurableEmbeddedServletContainer container) {
        if (factoryClass.isInstance(container)) {
            customizeSpecified((T) container);
        }
    }

    public abstract void customizeSpecified(T container);

    public abstract void shutdownGracefully();

    public void failFastToHttpExecutor(ThreadPoolExecutor httpExecutor) {
        this.httpExecutor = httpExecutor;
        // A repeated call replaces the watched executor, but the service is started only once.
        startFailFastService();
    }

    @Override
    public void destroy() throws Exception {
        // The subclass's graceful shutdown runs first; the fail-fast threads are interrupted after
        // it returns.
        shutdownGracefully();
        stopFailFastService();
    }

    /**
     * Returns the queue only when the pool is saturated, otherwise null so the caller does
     * nothing. The Tomcat executor is judged by its submitted count, any other executor by its
     * active threads. Example: maximum 200 with 200 counted returns the queue; with 199 counted it
     * returns null.
     */
    private BlockingQueue<Runnable> getQueueOfHttpExecutor() {
        ThreadPoolExecutor executor = httpExecutor;
        if (executor instanceof TomcatCustomizer.TomcatMonitorThreadPoolExecutor) {
            if (((TomcatCustomizer.TomcatMonitorThreadPoolExecutor) executor).getSubmittedCount() < executor.getMaximumPoolSize()) {
                return null;
            }
        } else {
            if (executor.getActiveCount() < executor.getMaximumPoolSize()) {
                return null;
            }
        }
        return executor.getQueue();
    }

    private void startFailFastService() {
        // A second start returns here, so only one scheduler and one overflow pool exist.
        if (httpFailFastExecutor != null) {
            return;
        }
        // The pool runs up to 100 threads, idle ones ending after 60s, and its queue holds 100 tasks.
        // While that queue is full, tasks are left in the HTTP queue.
        httpFailFastExecutor = new ThreadPoolExecutor(100, 100, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>
                (100), new NamedThreadFactory(HTTP_FAIL_FAST_THREAD_NAME_PREFIX));
        // Even the 100 core threads end after 60s idle, so the pool shrinks to zero while unused.
        httpFailFastExecutor.allowCoreThreadTimeOut(true);
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("HttpFailFastScheduledThread"));
        // http线程池满时，把在队列中等待超过50ms的任务移到HttpFailFastThread线程池中执行
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                BlockingQueue<Runnable> workQueue = getQueueOfHttpExecutor();
                if (workQueue == null || workQueue.isEmpty()) {
                    return;
                }
                // Works from the head of the queue, stopping at the first task 50ms old or
                // younger, at a head that is not a MonitorRunnable, or once the overflow queue is
                // full. Example: a head submitted 80ms ago is moved; if the next one is 30ms old,
                // the loop stops.
                while (true) {
                    if (workQueue.isEmpty()) {
                        break;
                    }
                    Runnable runnable = workQueue.peek();
                    if (runnable == null) {
                        break;
                    }
                    boolean needMoveIntoAnotherPool = false;
                    if (runnable instanceof MonitorRunnable) {
                        MonitorRunnable mr = (MonitorRunnable) runnable;
                        long createTimeMillis = mr.getSubmitTimeMillis();
                        if (System.currentTimeMillis() - createTimeMillis > 50) {
                            needMoveIntoAnotherPool = true;
                        }
                    } else {
                        // Such a task carries no submit time, so the loop stops and the task stays
                        // in the HTTP queue.
                        logger.warn("[NOTIFYME]runnable from httpExecutor is not instanceof MonitorRunnable.");
                    }
                    if (!needMoveIntoAnotherPool) {
                        break;
                    }
                    if (httpFailFastExecutor.getQueue().remainingCapacity() == 0) {
                        break;
                    }
                    // remove returns false if a worker took the task in the meantime; the task is
                    // then not executed here.
                    boolean removed = workQueue.remove(runnable);
                    if (removed) {
                        try {
                            httpFailFastExecutor.execute(runnable);
                        } catch (RejectedExecutionException e) {
                            logger.warn("[NOTIFYME]put http thread into HttpFailFastThread failed", e);
                        }
                    }
                }
            }
        }, 1000, 10, TimeUnit.MILLISECONDS);
    }

    private void stopFailFastService() {
        if (scheduledExecutorService != null) {
            // shutdownNow interrupts running tasks and discards queued ones; each null check
            // covers the case where the service never started.
            scheduledExecutorService.shutdownNow();
        }
        if (httpFailFastExecutor != null) {
            httpFailFastExecutor.shutdownNow();
        }
    }


}
