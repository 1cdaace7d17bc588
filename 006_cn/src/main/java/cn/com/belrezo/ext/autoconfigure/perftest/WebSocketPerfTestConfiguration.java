/*
 * Marks WebSocket and STOMP traffic that began as a performance-test HTTP request, so that message
 * handling runs in perf-test mode. A bean post-processor puts a handshake interceptor at the front
 * of each SockJS service's interceptor list. During the handshake that interceptor checks the
 * servlet request with PerfTestUtils and, on a match, stores a true flag in the session
 * attributes. A STOMP configurer then adds an executor channel interceptor to the client inbound
 * channel. It reads those session attributes from each message's headers, turns perf-test mode on
 * before the handler runs and turns it off afterwards. The configuration loads only when the
 * perftest properties resource and the TransmittableThreadLocal, WebSocketHandlerMapping and
 * broker configurer classes are all present.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.duiba.boot.perftest.PerfTestContext;
import cn.com.duiba.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.ExecutorChannelInterceptor;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.AbstractWebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.server.HandshakeInterceptor;
import org.springframework.web.socket.server.support.WebSocketHandlerMapping;
import org.springframework.web.socket.sockjs.support.SockJsHttpRequestHandler;
import org.springframework.web.socket.sockjs.transport.TransportHandlingSockJsService;

@Configuration
@ConditionalOnResource(resources = "/autoconfig/perftest.properties")
@ConditionalOnClass({TransmittableThreadLocal.class, WebSocketHandlerMapping.class, AbstractWebSocketMessageBrokerConfigurer.class})
public class WebSocketPerfTestConfiguration {

    @Bean
    public SpecifiedBeanPostProcessor<WebSocketHandlerMapping> webSocketHandlerMappingSpecifiedBeanPostProcessor() {
        // Anonymous processor tied to WebSocketHandlerMapping through getBeanType. The
        // before-initialization hook hands the bean back untouched, so all of the work happens
        // after initialization, when it reads the mapping's URL map.
        return new SpecifiedBeanPostProcessor<WebSocketHandlerMapping>() {
            @Override
            public Class<WebSocketHandlerMapping> getBeanType() {
                return WebSocketHandlerMapping.class;
            }

            @Override
            public Object postProcessBeforeInitialization(WebSocketHandlerMapping bean, String beanName) throws BeansException {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(WebSocketHandlerMapping bean, String beanName) throws BeansException {
                // Every mapped SockJsHttpRequestHandler has its service cast to
                // TransportHandlingSockJsService; handlers of any other type are skipped
                // here.
                for (Object handler : bean.getUrlMap().values()) {
                    if (!(handler instanceof SockJsHttpRequestHandler)) {
                        continue;
                    }
                    SockJsHttpRequestHandler rh = (SockJsHttpRequestHandler) handler;
                    ((TransportHandlingSockJsService)rh.getSockJsService()).getHandshakeInterceptors().add(0, new HandshakeInterceptor() {
                        @Override
                        public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Map<String, Object> attributes) throws Exception {
                            // Only servlet-backed requests can be checked, because PerfTestUtils
                            // works on the underlying servlet request. Other request types go
                            // through without the flag.
                            if (request instanceof ServletServerHttpRequest) {
                                ServletServerHttpRequest req = (ServletServerHttpRequest)request;
                                if (PerfTestUtils.isPerfTestRequest(req.getServletRequest())) {
                                    attributes.put("_duibaPerf", true);
                                }
                            }
                            // Returns true in every case, so this interceptor never refuses a
                            // handshake, whether or not it is a perf test.
                            return true;
                        }

                        @Override
                        public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Exception exception) {

                        }
                    });
                }
                return bean;
            }

            @Override
            public int getOrder() {
                return 0;
            }
        };
    }


    @Bean
    public AbstractWebSocketMessageBrokerConfigurer bootWebSocketMessageBrokerConfigurer() {
        return new AbstractWebSocketMessageBrokerConfigurer() {
            // Registers no endpoints; this configurer exists only to add the inbound channel
            // interceptor.
            @Override
            public void registerStompEndpoints(StompEndpointRegistry registry) {
            }

            @Override
            public void configureClientInboundChannel(ChannelRegistration registration) {
                // An ExecutorChannelInterceptor is used because its beforeHandle and
                // afterMessageHandled hooks run on the thread that executes the handler, so the
                // mode set there is seen by the handler. The send and receive hooks pass messages
                // through unchanged.
                registration.interceptors(new ChannelInterceptor[]{new ExecutorChannelInterceptor() {
                    @Override
                    public Message<?> preSend(Message<?> message, MessageChannel channel) {
                        return message;
                    }

                    @Override
                    public void postSend(Message<?> message, MessageChannel channel, boolean sent) {
                    }

                    @Override
                    public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {
                    }

                    @Override
                    public boolean preReceive(MessageChannel channel) {
                        return true;
                    }


                    @Override
                    public Message<?> postReceive(Message<?> message, MessageChannel channel) {
                        return message;
                    }

                    @Override
                    public void afterReceiveCompletion(Message<?> message, MessageChannel channel, Exception ex) {
                    }

                    @Override
                    public Message<?> beforeHandle(Message<?> message, MessageChannel channel, MessageHandler handler) {
                        // The simpSessionAttributes header carries the attributes map filled in
                        // during the handshake, which links each STOMP message back to the flag
                        // set above. If a message has no such map, or the flag is missing or not
                        // Boolean.TRUE, the mode is left as it is.
                        Map<String, Object> sessionAttr = (Map<String, Object>)message.getHeaders().get("simpSessionAttributes");
                        if (sessionAttr != null && Boolean.TRUE.equals(sessionAttr.get("_duibaPerf"))) {
                            PerfTestContext._setPerfTestMode(true);
                        }

                        return message;
                    }

                    @Override
                    public void afterMessageHandled(Message<?> message, MessageChannel channel, MessageHandler handler, Exception ex) {
                        // Clears the mode after every handled message, whether or not it was set
                        // and even when the handler threw, so the thread does not carry perf-test
                        // mode into the next message it handles.
                        PerfTestContext._setPerfTestMode(false);
                    }
                }});
            }
        };
    }

}
