/*
 * Feign request interceptor that prepares each outgoing call from RpcContext. appendArgs first
 * puts the invoked arguments on the request, either as a serialized byte body or as JSON query
 * values. apply then marks the request as RPC and copies trace ids and the client name from
 * context attachments into headers. It relies on RpcContext holding the arguments and attachments
 * of the call being made.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign;

import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;

import com.alibaba.fastjson.JSON;
import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Collection;

public class CustomRequestInterceptor implements RequestInterceptor {

    public static final String X_RPC = "X-Rpc";

    public static final String X_SERIAL = "X-SERIAL";

    private DuibaFeignProperties duibaFeignProperties;

    public CustomRequestInterceptor(DuibaFeignProperties duibaFeignProperties) {
        this.duibaFeignProperties = duibaFeignProperties;
    }

    @Override
    public void apply(RequestTemplate template) {
        appendArgs(template);

        //标记为rpc调用
        template.header(X_RPC, "true");
        //catContext上下文传递
        String catRootId = RpcContext.getContext().getAttachment("_catRootMessageId");
        String catChildId = RpcContext.getContext().getAttachment("_catChildMessageId");
        String catParentId = RpcContext.getContext().getAttachment("_catParentMessageId");
        String rpcClient = RpcContext.getContext().getAttachment("X-Rpc-Client");
        // Each attachment is copied only when present, so absent ids add no header at all.
        if (catRootId != null) {
            template.header("_catRootMessageId", catRootId);
        }
        if (catChildId != null) {
            template.header("_catChildMessageId", catChildId);
        }
        if (catParentId != null) {
            template.header("_catParentMessageId", catParentId);
        }
        if (rpcClient != null) {
            template.header("X-Rpc-Client", rpcClient);
        }
    }

    private void appendArgs(RequestTemplate template) {
        //X-SERIAL header指定了非json序列化时，把调用参数序列化后作为body
        Collection<String> coll = template.headers().get(X_SERIAL);
        // The non-JSON path needs exactly one X-SERIAL value, and an unknown value makes typeOf
        // throw IllegalArgumentException out of apply. The body is then written with the
        // configured serialization, not the one named in the header.
        if (coll != null && coll.size() == 1 &&
                DuibaFeignProperties.DuibaFeignSerialization.typeOf(coll.iterator().next())
                        != DuibaFeignProperties.DuibaFeignSerialization.JSON) {
            Object[] methodArgs = RpcContext.getContext().getInvokeArgs();
            if (duibaFeignProperties.getSerializationEnum() != DuibaFeignProperties.DuibaFeignSerialization.JSON) {
                byte[] bytes = duibaFeignProperties.getSerializationEnum().serialize(methodArgs);
                if (bytes != null) {
                    template.body(bytes, null);
                }
            }
        } else {
            //json方式时，参数_p<i>的值为第i个调用参数的json，由提供方按json解析
            Object[] methodArgs = RpcContext.getContext().getInvokeArgs();
            for (int i = 0; methodArgs != null && i < methodArgs.length; i++) {
                // Only placeholders already on the template are filled. The null array clears the
                // old value, then the JSON text is set: for example, argument 1 = {id:5} gives
                // _p1={"id":5}. Null arguments leave their placeholder unchanged.
                if (methodArgs[i] != null && template.queries().containsKey("_p" + i)) {
                    template.query("_p" + i, (String[]) null);
                    template.query("_p" + i, JSON.toJSONString(methodArgs[i]));
                }
            }
        }
    }

}
