/**
 * The RPC interfaces of the service "example-provider".
 */
@AdvancedFeignClient("example-provider")
package cn.com.belrezo.example.api;

import cn.com.duiba.boot.netflix.feign.AdvancedFeignClient;
