// Stand-in for the maker's base library (cn.com.duiba): one Hystrix setting, named as after "hystrix.command.default." (or "hystrix.threadpool.default.").
package cn.com.duiba.boot.netflix.feign.hystrix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE})
@Repeatable(FeignHystrixProperty.List.class)
public @interface FeignHystrixProperty {

    String name();

    String value();

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE})
    @interface List {
        FeignHystrixProperty[] value();
    }
}
