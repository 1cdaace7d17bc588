/*
 * Holds per-thread state of an outgoing RPC call: the invoked method, its arguments, a remote
 * address and string attachments. getContext creates the context lazily and stores it in a
 * TransmittableThreadLocal. hasContext checks without creating one, and removeContext drops it so
 * the next getContext starts empty.
 */
package cn.com.belrezo.ext.autoconfigure.core.rpc;

import cn.com.belrezo.ext.autoconfigure.core.utils.NetUtils;
import com.alibaba.ttl.TransmittableThreadLocal;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of the current RPC (Feign) call on this thread: the method, its arguments and string
 * attachments passed on as headers. It follows tasks handed to TTL-wrapped executors.
 */
public class RpcContext {

    private static final TransmittableThreadLocal<RpcContext> LOCAL = new TransmittableThreadLocal<>();

    private final Map<String, String> attachments = new HashMap<>();
    private Method method;
    private Object[] invokeArgs;
    private String remoteAddr;

    public static RpcContext getContext() {
        RpcContext context = LOCAL.get();
        // Created on first use, so callers never get null; later calls on this thread return the
        // same instance until removeContext.
        if (context == null) {
            context = new RpcContext();
            LOCAL.set(context);
        }
        return context;
    }

    public static boolean hasContext() {
        return LOCAL.get() != null;
    }

    public static void removeContext() {
        LOCAL.remove();
    }

    public String getAttachment(String key) {
        return attachments.get(key);
    }

    public RpcContext setAttachment(String key, String value) {
        // A null value removes the key instead of storing null, so getAttachment returns null for
        // keys never set and for keys cleared this way.
        if (value == null) {
            attachments.remove(key);
        } else {
            attachments.put(key, value);
        }
        return this;
    }

    /**
     * Changes made through the returned map alter this context directly.
     */
    public Map<String, String> getAttachments() {
        return attachments;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Object[] getInvokeArgs() {
        return invokeArgs;
    }

    public void setInvokeArgs(Object[] invokeArgs) {
        this.invokeArgs = invokeArgs;
    }

    /**
     * Not stored here: read from NetUtils, which caches the address after its first lookup.
     */
    public String getLocalAddr() {
        return NetUtils.getLocalIp();
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }
}
