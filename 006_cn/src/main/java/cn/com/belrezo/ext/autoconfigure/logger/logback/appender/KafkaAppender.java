/*
 * Sends the message text of Logback events to Kafka topics, choosing the topics through configured
 * patterns and sending on a separate thread. append turns each event into a RoutingData (the
 * message plus the set of matching topics) and puts it on a bounded queue. One background thread,
 * started by start(), takes items from the queue and sends each one to every topic in it through
 * the KafkaTemplate. stop() interrupts that thread, which then sends whatever is still queued.
 */
package cn.com.belrezo.ext.autoconfigure.logger.logback.appender;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.spi.DeferredProcessingAware;

import cn.com.duiba.boot.perftest.PerfTestContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;

//TODO 考虑到不同topic分配到不同的线程，就可以从根本上解耦不同topic的数据量
public class KafkaAppender<E> extends UnsynchronizedAppenderBase<E> {

    /**
     * Requires at least one pattern, because queue size and blocking mode are read from the first
     * one; an empty collection fails at get(0).
     */
    public KafkaAppender(KafkaTemplate kafkaTemplate,
                         Collection<KafkaAppenderProperties.Pattern> patterns) {
        this.kafkaTemplate = kafkaTemplate;
        this.patterns = new ArrayList<>(patterns);
        for (KafkaAppenderProperties.Pattern p : patterns) {
            if (p.getMatchJson() != null && !p.getMatchJson().isEmpty()) {
                needCheckJson = true;
                break;
            }
        }

        //queue相关初始化
        setQueueSize(this.patterns.get(0).getQueueSize());
        // The capacity of an ArrayBlockingQueue is fixed when it is built, so queueSize must be
        // set first. A capacity below 1 throws IllegalArgumentException.
        queue = new ArrayBlockingQueue<>(queueSize);
        setBlockWhenFull(this.patterns.get(0).getBlockWhenFull());
    }

    /**
     * True when any pattern has a non-empty matchJson. When it is false, no message is parsed and
     * every pattern matches every event.
     */
    private boolean needCheckJson = false;

    private KafkaTemplate kafkaTemplate;
    private Logger logger = LoggerFactory.getLogger(KafkaAppender.class);
    private List<KafkaAppenderProperties.Pattern> patterns;
    private BlockingQueue<RoutingData> queue;

    //默认5120
    private int queueSize = 1024 * 5;

    /**
     * take blocks until an item arrives. If the thread is interrupted while waiting, routingData
     * stays null, which sendEvent ignores, and the interrupt flag that is set again ends the loop.
     */
    private Thread flushQueueThread = new Thread(() -> {
        do {
            RoutingData routingData = null;
            try {
                routingData = queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            sendEvent(routingData);
        } while (!Thread.currentThread().isInterrupted());
        // 清除中断标记, so send and flush in the drain loop run normally
        Thread.interrupted();

        //线程中断后,全部提交这部分数据
        while (true) {
            // The drain loop runs until poll finds the queue empty, flushing after each item so it
            // is written before the thread ends.
            RoutingData routingData = queue.poll();
            if (routingData == null) {
                break;
            } else {
                sendEvent(routingData);
                kafkaTemplate.flush();
            }
        }
    });

    /**
     * Sends the message as the value to each topic in turn. A RuntimeException on one topic is
     * logged, and the remaining topics are still tried.
     */
    protected void sendEvent(RoutingData routingData) {
        if (routingData == null) {
            return;
        }
        for (String topic : routingData.topics) {
            try {
                kafkaTemplate.send(topic, routingData.data);
            } catch (RuntimeException e) {
                logger.error("sendMessage to kafka topic {} failed", topic, e);
            }
        }
    }

    //是否阻塞
    private boolean blockWhenFull = false;

    @Override
    protected void append(E eventObject) {
        if (eventObject instanceof DeferredProcessingAware) {
            ((DeferredProcessingAware) eventObject).prepareForDeferredProcessing();
        }

        // Events logged while the current thread is in perf-test mode are dropped and never
        // queued.
        if (PerfTestContext.isCurrentInPerfTestMode()) {
            return;
        }

        convertAndQueue(eventObject);
    }

    private void convertAndQueue(E eventObject) {
        RoutingData routingData = convertToData(eventObject);
        if (routingData == null) {
            return;
        }
        // Without blocking, offer returns false on a full queue and the event is lost with a
        // warning. With blocking, the logging thread waits for space.
        if (!blockWhenFull) {
            boolean added = queue.offer(routingData);
            if (!added) {
                logger.warn("try to sendMessage to kafka failed, because queue(with size:{}) is full, drop this message",
                        queue.size()
                        );
            }
        } else {
            try {
                // An interrupt while waiting here drops the event and keeps the thread's
                // interrupt flag set.
                queue.put(routingData);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Uses getMessage(), the raw message rather than the formatted one. Topics are collected in a
     * HashSet, so two patterns with the same topic send once. Returns null when no pattern
     * matches, and also for any event that is not an ILoggingEvent.
     */
    private RoutingData convertToData(E eventObject) {
        if (eventObject instanceof ILoggingEvent) {
            String eventData = ((ILoggingEvent) eventObject).getMessage().toString();
            JSONObject json = null;
            if (needCheckJson) {
                try {
                    // A message that is not a JSON object leaves json null, and that fails every
                    // pattern that has a matchJson.
                    json = JSON.parseObject(eventData);
                } catch (RuntimeException e) {
                    json = null;
                }
            }

            RoutingData routingData = new RoutingData();
            routingData.data = eventData;
            for (KafkaAppenderProperties.Pattern pattern : patterns) {
                if (matches(pattern, json)) {
                    routingData.topics.add(pattern.getTopic());
                }
            }
            if (routingData.topics.isEmpty()) {
                return null;
            } else {
                return routingData;
            }

        }
        logger.error("[NOTIFYME]will never be here");
        return null;
    }

    /**
     * Every matchJson entry must match. The key is a JSONPath run on the parsed message, and its
     * result, as a string, must equal the value exactly. Example: {"$.type":"order"} matches
     * {"type":"order","id":1} but not {"type":"pay"}. A missing path gives null, which equals only
     * a null expected value.
     */
    private boolean matches(KafkaAppenderProperties.Pattern pattern, JSONObject json) {
        if (!needCheckJson) {
            return true;
        }
        if (pattern.getMatchJson() == null || pattern.getMatchJson().isEmpty()) {
            return true;
        }
        if (json == null) {
            return false;
        }

        for (Map.Entry<String, String> entry : pattern.getMatchJson().entrySet()) {
            if (!StringUtils.equals(Objects.toString(JSONPath.eval(json, entry.getKey()), null), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void start() {
        super.start();
        // A Thread object can be started only once, so one instance supports a single start.
        flushQueueThread.setName("KafkaAppenderFlusher");
        flushQueueThread.start();
    }

    @Override
    public void stop() {
        // super.stop() comes first so that no new events are appended. The interrupt then starts
        // the drain, and stop returns without waiting for it to finish.
        super.stop();
        flushQueueThread.interrupt();
    }

    public boolean isBlockWhenFull() {
        return blockWhenFull;
    }

    public void setBlockWhenFull(boolean blockWhenFull) {
        this.blockWhenFull = blockWhenFull;
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * Affects capacity only when called before the queue is built in the constructor; later calls
     * change the reported value only.
     */
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    /**
     * One message and the distinct topics it will be sent to.
     */
    class RoutingData {
        Set<String> topics = new HashSet<>();
        String data;
    }
}
