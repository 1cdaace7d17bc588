/*
 * While the current Sleuth span is exportable, wraps each connection returned by
 * JedisConnectionFactory.getConnection in a proxy, so each Redis command gets a Sleuth span of its
 * own. The connection proxy lets pipeline and lifecycle methods pass and wraps the result of
 * getNativeConnection in a second proxy. All other methods go to interceptorRedisMethods, which
 * opens, tags and closes a span. If getConnection itself fails, an error-tagged span is recorded
 * before the exception is rethrown.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.sleuth.ErrorParser;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.Tracer;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.connection.jedis.JedisConnection;

/**
 * Order -1 puts this aspect ahead of aspects with default or higher order values.
 */
@Aspect
@Order(-1)
public class SleuthSpringDataRedisPlugin {
    private static final Logger logger = LoggerFactory.getLogger(SleuthSpringDataRedisPlugin.class);

    @Autowired
    private Tracer tracer;

    @Autowired
    private ErrorParser errorParser;

    //记录上次的代理类，用于检测spring代理类不一致的bug
    private volatile Class<?> lastJedisConnectionProxyClass;

    @Around("execution(* org.springframework.data.redis.connection.jedis.JedisConnectionFactory.getConnection(..))")
    public Object springDataRedisJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        // With no active or exportable span, connections come back unwrapped, so no Redis spans
        // are made.
        if (!tracer.isTracing() || !tracer.getCurrentSpan().isExportable()) {
            return joinPoint.proceed();
        }
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();
        // The pointcut matches only getConnection, so the else branch is a fallback.
        if ("getConnection".equals(methodName)) {
            try {
                JedisConnection connection = (JedisConnection) joinPoint.proceed();
                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(connection);
                factory.addAdvice(new JedisConnectionMethodInterceptor());
                JedisConnection newConnection = (JedisConnection) factory.getProxy();

                // A proxy class that differs from the previous call's is only logged; the new
                // proxy is still returned.
                if (lastJedisConnectionProxyClass != null && lastJedisConnectionProxyClass != newConnection.getClass()) {
                    logger.error("JedisConnectionProxyClass is not same，this is spring's bug," +
                                    "please upgrade spring-boot's version to 1.3.8.RELEASE or higher! {},{},{},{}",
                            getClass().getClassLoader(), newConnection.getClass().getClassLoader(), lastJedisConnectionProxyClass, newConnection.getClass());
                }
                lastJedisConnectionProxyClass = newConnection.getClass();

                return newConnection;
            } catch (Throwable e) {
                // The span is named "redis:/getConnection" and carries the error tags from
                // errorParser.
                Span span = tracer.createSpan("redis:/" + methodName);
                span.tag("redis.op", methodName);
                span.tag(Span.SPAN_LOCAL_COMPONENT_TAG_NAME, "springDataRedis");
                span.tag(Span.SPAN_PEER_SERVICE_TAG_NAME, "redis");
                errorParser.parseErrorTags(span, e);
                tracer.close(span);
                throw e;
            }

        } else {
            return joinPoint.proceed();
        }
    }

    private class JedisConnectionMethodInterceptor implements MethodInterceptor {
        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();
            // These pipeline and lifecycle calls run without a span.
            if (methodName.equals("isPipelined") || methodName.equals("openPipeline")
                    || methodName.equals("isQueueing") || methodName.equals("isClosed")
                    || methodName.equals("close") || methodName.equals("closePipeline")) {
                return invocation.proceed();
            } else if (methodName.equals("getNativeConnection")) {
                // Proxies the native client too, so commands called on it directly are traced as
                // well.
                Object nativeConnection = invocation.proceed();
                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(nativeConnection);
                factory.addAdvice(new JedisMethodInterceptor());
                return factory.getProxy();
            } else {
                return interceptorRedisMethods(invocation);
            }
        }
    }

    private class JedisMethodInterceptor implements MethodInterceptor {
        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            return interceptorRedisMethods(invocation);
        }
    }

    private Object interceptorRedisMethods(MethodInvocation invocation) throws Throwable {
        String methodName = invocation.getMethod().getName();
        // Object methods such as toString are excluded so they do not create spans.
        if (methodName.equals("toString") || methodName.equals("hashCode") || methodName.equals("equals")) {
            return invocation.proceed();
        }
        Span span = tracer.createSpan("redis:/" + methodName);
        try {
            span.tag("redis.op", methodName);
            span.tag(Span.SPAN_LOCAL_COMPONENT_TAG_NAME, "springDataRedis");
            span.tag(Span.SPAN_PEER_SERVICE_TAG_NAME, "redis");
            // Only a single-argument get records its key; a byte[] key is decoded with the
            // platform default charset.
            if ("get".equals(methodName) && invocation.getArguments() != null
                    && invocation.getArguments().length == 1
                    && invocation.getArguments()[0] != null) {
                Object key = invocation.getArguments()[0];
                if (key instanceof byte[]) {
                    span.tag("redis.key", new String((byte[]) key));
                } else {
                    span.tag("redis.key", new String(key.toString()));
                }
            }
            span.logEvent(Span.CLIENT_SEND);
            return invocation.proceed();
        } catch (Exception e) {
            errorParser.parseErrorTags(span, e);
            throw e;
        } finally {
            // Runs on success and on failure, so every span opened here is closed.
            span.logEvent(Span.CLIENT_RECV);
            tracer.close(span);
        }
    }

}
