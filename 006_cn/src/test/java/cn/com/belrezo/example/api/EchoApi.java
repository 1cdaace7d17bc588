package cn.com.belrezo.example.api;

import cn.com.duiba.boot.netflix.feign.AdvancedFeignClient;
import cn.com.duiba.boot.netflix.feign.hystrix.FeignHystrixCommand;
import cn.com.duiba.boot.netflix.feign.hystrix.FeignHystrixProperty;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import java.util.List;

/**
 * An RPC interface; its service name comes from the package. Arguments travel as JSON parameters
 * {@code _p0..}, or serialized in the body where the method names a serialization ({@code X-SERIAL}).
 */
@AdvancedFeignClient
@FeignClient(url = "${example.provider.url}")
@RequestMapping("/echoApi")
@FeignHystrixCommand(groupKey = "echo", properties = @FeignHystrixProperty(name = "coreSize", value = "4"))
public interface EchoApi {

    @RequestMapping(value = "/echo", method = RequestMethod.GET)
    @FeignHystrixProperty(name = "execution.isolation.thread.timeoutInMilliseconds", value = "5000")
    String echo(@RequestParam("_p0") String text);

    @RequestMapping(value = "/join", method = RequestMethod.POST, headers = "X-SERIAL=kryo")
    String join(List<String> parts);

    @RequestMapping(value = "/fail", method = RequestMethod.GET)
    String fail(@RequestParam("_p0") String code);
}
