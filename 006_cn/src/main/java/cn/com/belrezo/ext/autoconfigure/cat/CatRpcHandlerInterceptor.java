/*
 * Records CAT transactions on the server side for Spring MVC requests that carry the header
 * "X-Rpc: true". preHandle maps the controller method to the matching method on a Feign-annotated
 * interface and copies the caller's CAT message ids into the thread's RpcContext. It then opens a
 * transaction, adds client and server events to it and stores an RpcCatContext as a request
 * attribute. afterCompletion reads that attribute back, may append chosen arguments to the
 * transaction name, sets the status from any exception, completes the transaction and clears
 * RpcContext. The request attribute is the only link between the two callbacks, so when preHandle
 * stored nothing, afterCompletion returns at once.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.duiba.boot.cat.CatWithArgs;
import cn.com.duiba.boot.exception.BizException;
import cn.com.duiba.boot.netflix.feign.AdvancedFeignClient;
import cn.com.duiba.boot.utils.RequestUtils;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Event;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.AbstractMessage;
import com.dianping.cat.message.internal.DefaultTransaction;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.BasicErrorController;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * The conditions load this bean only in a web application with Servlet and Feign classes present;
 * SpringMvcConfigForCat imports it and adds it to the interceptor chain.
 */
@Configuration
@ConditionalOnClass({Servlet.class, FeignClient.class})
@ConditionalOnWebApplication
public class CatRpcHandlerInterceptor extends HandlerInterceptorAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CatRpcHandlerInterceptor.class);

    // Used as this service's label in the server event built by createProviderCross.
    @Value("${spring.application.name}")
    private String springApplicationName;

    // Request attribute key that carries the RpcCatContext from preHandle to afterCompletion.
    private static final String RPC_CAT_CONTEXT_KEY = "RpcCatContext";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Skips handlers that are not controller methods, and the /error dispatch reached by a
        // servlet forward, so that forward is not traced as a call of its own.
        if (!(handler instanceof HandlerMethod) ||
                (RequestUtils.getRequestPath(request).equals("/error") && request.getAttribute("javax.servlet.forward.request_uri") != null)) {
            return true;
        }
        // Only a header value of exactly "true" marks an RPC call; every other request passes
        // through untouched.
        if (!"true".equals(request.getHeader("X-Rpc"))) {
            //正常请求
            return true;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        Method method = handlerMethod.getMethod();
        Class handlerClass = method.getDeclaringClass();
        // Requests served by Spring Boot's BasicErrorController are never traced.
        if (handlerClass.equals(BasicErrorController.class)) {
            return true;
        }

        //controller类必须实现一个@FeignClient注解的接口
        Class feignClientClass = null;
        // Only the interfaces the controller class declares directly are searched, and the first
        // annotated one wins; interfaces reached through a superclass are not examined.
        for (Class clazz : handlerClass.getInterfaces()) {
            if (clazz.isAnnotationPresent(AdvancedFeignClient.class)
                    || clazz.isAnnotationPresent(FeignClient.class)) {
                feignClientClass = clazz;
                break;
            }
        }

        if (feignClientClass == null) {
            logger.warn("[NOTIFYME]can not find any interface of class:[{}] " +
                            "which annotated with @FeignClient or @AdvancedFeignClient, will not report to cat",
                    handlerClass.getName());
            return true;
        }

        // Finds the method with the same name and parameter types on the Feign interface, so that
        // CatWithArgs is read from the interface. A null result is only logged, and the later code
        // accepts a null method.
        method = ReflectionUtils.findMethod(feignClientClass, method.getName(), method.getParameterTypes());
        if (method == null) {
            logger.warn("[NOTIFYME]feign method is null");
        }
        // Set before the CAT check, so the method is in RpcContext even when CAT is disabled.
        RpcContext.getContext().setMethod(method);

        if (!CatUtils.isCatEnabled()) {
            return true;
        }

        // Must run before initContext, which reads the attachments written here.
        initRpcContext(request, method);

        // The name is taken from the handler method, which has the same name as the interface
        // method and is never null.
        String loggerName = feignClientClass.getSimpleName() + "." + handlerMethod.getMethod().getName();
        String type = "PigeonService";

        // The type is fixed and the name is interface plus method, e.g. RemoteUserService and
        // findById give "RemoteUserService.findById".
        Transaction transaction = Cat.newTransaction(type, loggerName);

        RpcCatContext context = initContext();
        context.setCurrentTransaction(transaction);
        context.setMethod(method);
        // Reads the X-Rpc-Client value that initRpcContext stored a few lines above.
        createProviderCross(request, transaction);
        // Hands the copied root, parent and child ids to CAT, so this transaction joins the
        // caller's message tree.
        Cat.logRemoteCallServer(context);
        // Writes the ids, as they stand in the context after the CAT call, back into RpcContext.
        setAttachment(context);
        //这里保存了context，在afterCompletion会拿到这个transaction
        request.setAttribute(RPC_CAT_CONTEXT_KEY, context);

        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // Null whenever preHandle returned early: for non-RPC requests, for a missing Feign
        // interface, or when CAT is disabled.
        RpcCatContext context = (RpcCatContext) request.getAttribute(RPC_CAT_CONTEXT_KEY);
        if (context == null) {
            //do nothing
            return;
        }

        Transaction transaction = context.getCurrentTransaction();
        Method method = context.getMethod();
        // The method can be null when the interface lookup failed; the annotation is read from the
        // interface method.
        if (method != null && method.isAnnotationPresent(CatWithArgs.class)) {
            // Renaming needs the cast to CAT's DefaultTransaction.
            DefaultTransaction dt = (DefaultTransaction) transaction;
            dt.setName(dt.getName() + resolveArgs(request, method));
        }

        if (ex == null) {
            // An exception handled inside the dispatcher does not arrive as ex; the one stored
            // under DispatcherServlet.EXCEPTION_ATTRIBUTE is used instead, but only when it is a
            // BizException.
            Exception requestException = (Exception) request.getAttribute(DispatcherServlet.EXCEPTION_ATTRIBUTE);
            if (requestException != null && requestException instanceof BizException) {
                ex = requestException;
            }
        }

        if (ex != null) {
            // A BizException counts as an expected business error, so it is recorded as a child
            // event and the transaction stays SUCCESS; any other exception is logged as a CAT
            // error and becomes the status.
            if (ex instanceof BizException) {
                //BizException只报event
                Event bizExceptionEvent = Cat.newEvent("BizException", String.format(
                        "BizException(message:%s,code:%s)(this exception will not trigger hystrix)", ex.getMessage(), ((BizException) ex).getCode()));
                completeEvent(bizExceptionEvent);
                transaction.addChild(bizExceptionEvent);
                transaction.setStatus(Message.SUCCESS);
            } else {
                Cat.logError(ex);
                transaction.setStatus(ex);
            }
        } else {
            transaction.setStatus(Message.SUCCESS);
        }
        CatUtils.completeTransaction(transaction);
        // Clears the thread-bound RpcContext so the next request on this thread starts empty.
        RpcContext.removeContext();
    }

    // Builds a name suffix from the argument list stored under "Http-Req-Attr-Rpc-Args". For
    // example, args [42, "abc", null] with argIndexes {0, 2, 5} give "42," and then "42,,", and
    // index 5 is skipped as out of range. Dropping the last comma and wrapping the rest gives
    // "(42,)". Negative indexes are skipped, and an empty result returns "".
    private String resolveArgs(HttpServletRequest request, Method method) {
        List<Object> argList = (List<Object>) request.getAttribute("Http-Req-Attr-Rpc-Args");
        if (argList == null || argList.isEmpty()) {
            return "";
        }
        CatWithArgs catWithArgs = method.getAnnotation(CatWithArgs.class);
        // The annotation is non-null because the caller checked isAnnotationPresent first.
        int[] argIndexes = catWithArgs.argIndexes();
        if (argIndexes == null || argIndexes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int argIdx : argIndexes) {
            if (argIdx >= 0 && argList.size() > argIdx) {
                Object arg = argList.get(argIdx);
                sb.append(arg == null ? "" : arg.toString()).append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            sb.insert(0, "(");
            sb.append(")");
        }
        return sb.toString();
    }

    // Copies the caller's CAT ids and client application name from the request headers; a missing
    // header is stored as null.
    private void initRpcContext(HttpServletRequest req, Method method) {
        String catRootId = req.getHeader("_catRootMessageId");
        String catParentId = req.getHeader("_catParentMessageId");
        String catChildId = req.getHeader("_catChildMessageId");
        String catRpcClientName = req.getHeader("X-Rpc-Client");
        RpcContext.getContext().setAttachment("_catRootMessageId", catRootId);
        RpcContext.getContext().setAttachment("_catParentMessageId", catParentId);
        RpcContext.getContext().setAttachment("_catChildMessageId", catChildId);
        RpcContext.getContext().setAttachment("X-Rpc-Client", catRpcClientName);
    }

    // Holds the CAT id properties for Cat.logRemoteCallServer, plus the transaction and method
    // that afterCompletion needs.
    static class RpcCatContext implements Cat.Context {

        private Transaction currentTransaction;
        private Method method;

        private Map<String, String> properties = new HashMap<String, String>();

        @Override
        public void addProperty(String key, String value) {
            properties.put(key, value);
        }

        @Override
        public String getProperty(String key) {
            return properties.get(key);
        }

        public Transaction getCurrentTransaction() {
            return currentTransaction;
        }

        public void setCurrentTransaction(Transaction currentTransaction) {
            this.currentTransaction = currentTransaction;
        }

        public Method getMethod() {
            return method;
        }

        public void setMethod(Method method) {
            this.method = method;
        }
    }

    // Stores the three id properties from the context as RpcContext attachments.
    private void setAttachment(Cat.Context context) {
        RpcContext.getContext().setAttachment("_catRootMessageId", context.getProperty("_catRootMessageId"));
        RpcContext.getContext().setAttachment("_catChildMessageId", context.getProperty("_catChildMessageId"));
        RpcContext.getContext().setAttachment("_catParentMessageId", context.getProperty("_catParentMessageId"));
    }

    // Only the three CAT message-id keys are copied; other attachments are ignored.
    private RpcCatContext initContext() {
        RpcCatContext context = new RpcCatContext();
        Map<String, String> attachments = RpcContext.getContext().getAttachments();
        if (attachments != null && attachments.size() > 0) {
            for (Map.Entry<String, String> entry : attachments.entrySet()) {
                if ("_catChildMessageId".equals(entry.getKey()) ||
                        "_catRootMessageId".equals(entry.getKey()) ||
                        "_catParentMessageId".equals(entry.getKey())) {
                    context.addProperty(entry.getKey(), entry.getValue());
                }
            }
        }
        return context;
    }

    // These events mark facts rather than timed work, so each is made SUCCESS and completed as
    // soon as it is created.
    private void completeEvent(Event event) {
        AbstractMessage message = (AbstractMessage) event;
        message.setStatus(Message.SUCCESS);
        message.setCompleted(true);
    }

    // Adds one event naming the calling application with the remote address and port, and one
    // naming this application with the local address and port. If the X-Rpc-Client header was
    // missing, the client label reads "null[...]".
    private void createProviderCross(HttpServletRequest request, Transaction transaction) {
        String consumerAppName = RpcContext.getContext().getAttachment("X-Rpc-Client");
        Event crossServerEvent = Cat.newEvent("PigeonService.client",
                consumerAppName + "[" + request.getRemoteAddr() + ":" + request.getRemotePort() + "]");
        completeEvent(crossServerEvent);
        transaction.addChild(crossServerEvent);

        Event serverEvent = Cat.newEvent("PigeonService.server",
                springApplicationName + "[" + request.getLocalAddr() + ":" + request.getLocalPort() + "]");
        completeEvent(serverEvent);
        transaction.addChild(serverEvent);
    }
}
