/*
 * Adds the imported CatRpcHandlerInterceptor to Spring MVC for every path, only in web
 * applications where Servlet, CAT and Feign classes are present.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import com.dianping.cat.Cat;

import javax.annotation.Resource;
import javax.servlet.Servlet;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@ConditionalOnClass({Servlet.class, Cat.class, FeignClient.class})
@ConditionalOnWebApplication
@Import({CatRpcHandlerInterceptor.class})
public class SpringMvcConfigForCat extends WebMvcConfigurerAdapter implements Ordered {

    @Resource
    private CatRpcHandlerInterceptor catRpcHandlerInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(catRpcHandlerInterceptor).addPathPatterns("/**");
    }

    @Override
    public int getOrder() {
        // A low order value makes this configurer's addInterceptors run before configurers with
        // higher values, placing the interceptor early in the chain.
        return -100;
    }
}
