/*
 * Dubbo filter that carries the perf-test flag across calls. On the consumer side, while the
 * current context is in perf-test mode, it refuses services whose URL lacks a true
 * isPerfTestSupportted parameter, and otherwise attaches isPerfTestMode=true. On any other side it
 * turns perf-test mode on when that attachment is "true". The mode is cleared after the call only
 * when the side parameter is exactly provider.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.duiba.boot.perftest.PerfTestContext;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo性能压测支持过滤器：消费方在压测流量下校验目标服务是否支持压测并携带压测标记，
 * 提供方根据收到的压测标记设置压测模式
 */
@Activate(
        group = {"consumer","provider"},
        order = 0)
public class DubboPerfTestFilter implements Filter{

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        URL url = invoker.getUrl();
        String sideKey = url.getParameter("side");
        boolean isConsumerSide = "consumer".equals(sideKey);
        boolean isProviderSide = "provider".equals(sideKey);
        RpcContext context = RpcContext.getContext();
        if (isConsumerSide){
           //当前处理压测流量，但是却发现要请求的服务不支持压测，是不正确的行为
            if (PerfTestContext.isCurrentInPerfTestMode()){
                boolean perfTestSupported = invoker.getUrl().getParameter("isPerfTestSupportted",false);
                if (!perfTestSupported){
                    // Thrown before invoker.invoke, so the request is never sent; the parameter
                    // defaults to false, so a missing value counts as unsupported.
                    throw new RpcException("dubbo invoker:"+invoker.getUrl().toServiceString()+"，识别到当前请求是压测流量，但是对应的服务不支持性能压测，放弃本次请求，请通知该服务负责人加入spring-boot-starter-perftest依赖");
                }
                //如果是压测请求，那么就携带上本次请求的压测标记
                context.setAttachment("isPerfTestMode","true");
            }
        }else{
            //service 端接收到请求
            String val = context.getAttachment("isPerfTestMode");
            if("true".equals(val)){
              //处于压测模式
                PerfTestContext._setPerfTestMode(true);
            }
        }
        Result result;
        try {
            result = invoker.invoke(invocation);
        }finally {
            // Runs in finally so the flag is cleared even when the invocation throws.
            if(isProviderSide) {
                PerfTestContext._setPerfTestMode(false);
            }
        }
        return result;
    }

}
