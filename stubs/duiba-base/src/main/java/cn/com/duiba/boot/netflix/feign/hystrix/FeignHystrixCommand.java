// Stand-in for the maker's base library (cn.com.duiba): Hystrix keys and settings of a Feign interface or method.
package cn.com.duiba.boot.netflix.feign.hystrix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface FeignHystrixCommand {

    String groupKey() default "";

    String commandKey() default "";

    String threadPoolKey() default "";

    FeignHystrixProperty[] properties() default {};

    /** Exceptions that are passed on without counting as a failure. */
    Class<? extends Throwable>[] ignoreExceptions() default {};
}
