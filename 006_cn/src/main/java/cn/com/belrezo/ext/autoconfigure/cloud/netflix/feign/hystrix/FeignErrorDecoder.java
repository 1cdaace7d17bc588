/*
 * Turns a failed Feign response into the exception thrown to the caller, rebuilding provider-side
 * exceptions from the response body. decode reads the body through getBodyString, as JSON text or
 * one of the binary serializations chosen by Content-Type. It looks up the class named in the
 * body's exception field and builds either a BizException or a FeignClientException. It then wraps
 * the result for Hystrix as a bad request or as retryable, depending on that class and on
 * FeignHystrixCommand ignoreExceptions. Finally, a valid Retry-After header turns any result into
 * a RetryableException carrying the date from RetryAfterDecoder.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix;

import cn.com.duiba.boot.exception.BizException;
import cn.com.duiba.boot.netflix.feign.hystrix.FeignHystrixCommand;
import cn.com.duiba.boot.netflix.feign.hystrix.HystrixDisabled;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.DuibaFeignProperties;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import feign.Response;
import feign.RetryableException;
import feign.Util;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeignErrorDecoder implements ErrorDecoder {

    private static final Logger logger = LoggerFactory.getLogger(FeignErrorDecoder.class);

    /**
     * Each FeignErrorDecoder owns its own RetryAfterDecoder, but all of them share the static
     * RFC822_FORMAT, which apply locks.
     */
    private final RetryAfterDecoder retryAfterDecoder = new RetryAfterDecoder();

    public Exception decode(final String methodKey, final Response response) {
        Exception exception;

        try {
            if (response.body() != null) {
                JSONObject body = getBodyString(response);
                // A body that parses to null is replaced by an empty object, which has no
                // exception field and so falls to the generic branch.
                if (body == null) {
                    body = new JSONObject();
                }
                String exceptionClassStr = body.getString("exception");
                Class<?> exceptionClass = null;
                if (exceptionClassStr != null) {
                    try {
                        // A class name that cannot be loaded here is treated like a missing one.
                        exceptionClass = Class.forName(exceptionClassStr);
                    } catch (ClassNotFoundException ignored) {
                    }
                }
                if (exceptionClass != null) {
                    if (BizException.class.isAssignableFrom(exceptionClass)) {
                        // Business exceptions are rebuilt from the body's message and code fields
                        // instead of being wrapped in a FeignClientException.
                        exception = new BizException(body.getString("message")).withCode(body.getString("code"));
                    } else {
                        exception = genFeignException(response.status(), methodKey, body.toJSONString());
                    }
                    //判断异常是否被标记为忽略，忽略的异常包装为HystrixBadRequestException
                    if (IllegalArgumentException.class.isAssignableFrom(exceptionClass) ||
                            exceptionClass.isAnnotationPresent(HystrixDisabled.class) || isInMethodIgnoreExceptions(RpcContext.getContext().getMethod(), exceptionClass)) {//hystrix的ignoreExceptions写法
                        exception = new HystrixBadRequestException(exception.getMessage(), exception);
                    } else if (RejectedExecutionException.class.isAssignableFrom(exceptionClass)) {//对于provider拒绝执行异常，需要进行retry
                        // The null retry date means the server gave no retry time; a Retry-After
                        // header below can still wrap this result again.
                        exception = new RetryableException(exception.getMessage(), new RejectedExecutionException(exception.getMessage(), exception), null);
                    }
                } else {
                    exception = genFeignException(response.status(), methodKey, body.toJSONString());
                }
            } else {
                exception = genFeignException(response.status(), methodKey, null);
            }
        } catch (IOException | JSONException ignored) {
            // Unreadable bodies still yield a FeignClientException with the status; only
            // IOException and JSONException are caught here.
            exception = genFeignException(response.status(), methodKey, null);
        }

        // Applied to every outcome, including BizException and HystrixBadRequestException results;
        // e.g. "Retry-After: 30" gives a retryable exception due 30 seconds from now.
        Date retryAfter = retryAfterDecoder.apply(firstOrNull(response.headers(), "Retry-After"));
        if (retryAfter != null) {
            return new RetryableException(exception.getMessage(), exception, retryAfter);
        }
        return exception;
    }

    private JSONObject getBodyString(Response response) throws IOException {
        JSONObject body;
        String contentType = null;
        // The header map is looked up under the lowercase name content-type and only its first
        // value is used; with no value, contentTypeOf returns null and the body is parsed as JSON
        // text.
        Collection<String> contentTypes = response.headers().get("Content-Type".toLowerCase());
        if (contentTypes != null && !contentTypes.isEmpty()) {
            contentType = contentTypes.iterator().next();
        }
        DuibaFeignProperties.DuibaFeignSerialization serialization = DuibaFeignProperties.DuibaFeignSerialization.contentTypeOf(contentType);
        if (serialization != null && serialization != DuibaFeignProperties.DuibaFeignSerialization.JSON) {
            //如果是其他类型的序列化方式
            byte[] bytes = IOUtils.toByteArray(response.body().asInputStream());
            Object decoded = serialization.deserialize(bytes);
            // A deserialized String is parsed as JSON text; any other object is converted through
            // fastjson and cast to JSONObject.
            if (decoded instanceof String) {
                body = JSONObject.parseObject((String) decoded);
            } else {
                body = (JSONObject) JSONObject.toJSON(decoded);
            }
        } else {
            body = JSONObject.parseObject(Util.toString(response.body().asReader()));
        }
        return body;
    }

    private boolean isInMethodIgnoreExceptions(Method method, Class exceptionClass) {
        FeignHystrixCommand commandOfMethod = method.getAnnotation(FeignHystrixCommand.class);
        // Annotations on both the method and its declaring class are checked, and a match on
        // either is enough.
        FeignHystrixCommand commandOfClass = method.getDeclaringClass().getAnnotation(FeignHystrixCommand.class);
        return isInIgnoreExceptions(commandOfMethod, exceptionClass) || isInIgnoreExceptions(commandOfClass, exceptionClass);
    }

    private boolean isInIgnoreExceptions(FeignHystrixCommand command, Class exceptionClass) {
        if (command != null) {
            Class[] classes = command.ignoreExceptions();
            if (classes != null) {
                for (Class clazz : classes) {
                    //子类也继承自parent的ignore
                    if (clazz.isAssignableFrom(exceptionClass)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private <T> T firstOrNull(Map<String, Collection<T>> map, String headerRetryAfter) {
        // Keys are matched exactly, so only a header stored under the name Retry-After is seen.
        if (map.containsKey(headerRetryAfter) && !map.get(headerRetryAfter).isEmpty()) {
            return map.get(headerRetryAfter).iterator().next();
        }
        return null;
    }

    private FeignClientException genFeignException(int status, String methodKey, String responseBody) {
        StringBuilder sb = new StringBuilder();
        if (RpcContext.hasContext()) {
            RpcContext rc = RpcContext.getContext();
            sb.append("(").append(rc.getLocalAddr()).append(" -> ").append(rc.getRemoteAddr()).append(")");
        }
        // Gives e.g. "(local -> remote)status 500 reading Svc#get(Long); content:\n{...}"; without
        // an RpcContext the address part is left out, and a null body is printed as null.
        sb.append(String.format("status %s reading %s", status, methodKey));
        sb.append("; content:\n").append(responseBody);
        return new FeignClientException(status, sb.toString());
    }

    /**
     * 解析Retry-After header
     */
    static class RetryAfterDecoder {

        static final DateFormat RFC822_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        private final DateFormat rfc822Format;

        RetryAfterDecoder() {
            this(RFC822_FORMAT);
        }

        RetryAfterDecoder(DateFormat rfc822Format) {
            this.rfc822Format = Util.checkNotNull(rfc822Format, "rfc822Format");
        }

        /**
         * Clock hook used by apply for the numeric form; a subclass can supply a fixed time.
         */
        protected long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        /**
         * returns a date that corresponds to the first time a request can be retried.
         *
         * @param retryAfter String in Retry-After format
         * @return date corresponding to the value of retryAfter or {@code null} if value was null or malformed.
         */
        public Date apply(String retryAfter) {
            if (retryAfter == null)
                return null;
            // All digits means a delay in seconds: "120" gives now plus 120000 ms.
            if (retryAfter.matches("^[0-9]+$")) {
                long deltaMillis = TimeUnit.SECONDS.toMillis(Long.parseLong(retryAfter));
                return new Date(currentTimeMillis() + deltaMillis);
            }
            // SimpleDateFormat is not thread-safe and the default instance is static, so parsing
            // is serialized on it; an unparseable date gives null.
            synchronized (rfc822Format) {
                try {
                    return rfc822Format.parse(retryAfter);
                } catch (ParseException ignored) {
                    return null;
                }
            }
        }
    }

}
