// Stand-in for the maker's base library (cn.com.duiba): marks a Feign interface (or, on a package, names the service of the Feign interfaces under it).
package cn.com.duiba.boot.netflix.feign;

import org.springframework.core.annotation.AliasFor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.PACKAGE})
public @interface AdvancedFeignClient {

    @AliasFor("name")
    String value() default "";

    @AliasFor("value")
    String name() default "";
}
