/*
 * AspectJ advice that carries perf-test mode through RocketMQ messages. Around any send* method of
 * a DefaultMQProducer subtype that takes a Message first, it stamps the user property
 * perfTest=true while the current context is in perf-test mode. Around MessageListener
 * consumeMessage* methods, it turns the mode on for a single flagged message and clears it
 * afterwards. Batches of more than one message never enter perf-test mode; flagged messages are
 * removed before the listener runs.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.duiba.boot.perftest.PerfTestContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class RocketMqPerfAspect {

    private static final String PERF_TEST_PROPERTY = "perfTest";

    private static final Logger logger = LoggerFactory.getLogger(RocketMqPerfAspect.class);

    @Around("execution(* org.apache.rocketmq.client.producer.DefaultMQProducer+.*(..))")
    public Object rocketMqProducerJoinPoint(final ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        // The first parameter must be exactly Message, so overloads taking a collection of
        // messages pass through unmarked.
        if (signature.getMethod().getName().startsWith("send")
                && signature.getParameterTypes().length >= 1
                && signature.getParameterTypes()[0].equals(Message.class)
                && PerfTestContext.isCurrentInPerfTestMode()) {
            PerfTestContext.debugInfo("rocketMQProducer");
            Object[] args = joinPoint.getArgs();
            Message message = (Message) args[0];
            // send when in perf test mode, setUserProperty
            if (null != message) {
                message.putUserProperty(PERF_TEST_PROPERTY, "true");
            }
            // The message was changed in place, so the same argument array is passed on.
            return joinPoint.proceed(args);
        }
        return joinPoint.proceed();
    }

    @Around("execution(* org.apache.rocketmq.client.consumer.listener.MessageListener+.*(..))")
    public Object rocketMqConsumerJoinPoint(final ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        if (signature.getMethod().getName().startsWith("consumeMessage")
                && signature.getParameterTypes().length >= 1
                && signature.getParameterTypes()[0].equals(List.class)) {
            Object[] args = joinPoint.getArgs();
            List<MessageExt> list = (List<MessageExt>) args[0];
            // A null or empty list falls through to the plain proceed at the end, as does a single
            // message without the property.
            if (null != list && list.size() == 1) {
                MessageExt message = list.get(0);
                // check in perf test mode
                if ("true".equals(message.getUserProperty(PERF_TEST_PROPERTY))) {
                    PerfTestContext._setPerfTestMode(true);
                    PerfTestContext.debugInfo("rocketMQConsumer");
                    try {
                        return joinPoint.proceed();
                    } finally {
                        // Cleared in finally so the mode ends with this listener call even if it
                        // throws.
                        PerfTestContext._setPerfTestMode(false);
                    }
                }
            }else if(null != list && list.size() > 1){
                //如果消息队列中存在压测的rocketMQ数据，那么将这部分消息丢弃,并告警，
                // 如果是需要预热rocketMq消费者，那么用户应该关闭consumer端本次消费多条消息的能力（将ConsumeMessageBatchMaxSize设置为1）。
                List<MessageExt> newList = new ArrayList<MessageExt>();
                for (MessageExt m : list){
                    if (!"true".equals(m.getUserProperty(PERF_TEST_PROPERTY))) {
                        newList.add(m);
                    }
                }
                // Example: a batch of three with one flagged message leaves newList at two, so a
                // warning is logged and the listener gets two. A batch with none flagged proceeds
                // unchanged. If all are flagged, the listener receives an empty list.
                if (newList.size() == list.size()){
                    //没有丝毫变化，那么就按老的来
                    return joinPoint.proceed();
                }
                logger.warn("检测到rocketmq消费者中一次消费了多条消息且消息中有压测消息，将丢弃其中的压测消息（如需支持压测请设置DefaultMQPushConsumer.setConsumeMessageBatchMaxSize 为1）");
                args[0] = newList;
                return joinPoint.proceed(args);
            }
        }
        return joinPoint.proceed();
    }

}
