package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign;

import org.springframework.cloud.netflix.feign.CustomFeignClientsRegistrar;
import org.springframework.context.annotation.Import;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Scans for {@code @FeignClient} interfaces (named by {@code @AdvancedFeignClient} packages where
 * the annotation names none) and registers them through {@link CustomFeignClientsRegistrar}; use it
 * instead of {@code @EnableFeignClients}. Without packages, the package of the annotated class is
 * scanned.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(CustomFeignClientsRegistrar.class)
public @interface EnableAdvancedFeignClients {

    String[] value() default {};

    String[] basePackages() default {};

    Class<?>[] basePackageClasses() default {};

    /** Configuration for all clients, like {@code @FeignClient#configuration()}. */
    Class<?>[] defaultConfiguration() default {};

    /** Clients to register instead of scanning. */
    Class<?>[] clients() default {};
}
