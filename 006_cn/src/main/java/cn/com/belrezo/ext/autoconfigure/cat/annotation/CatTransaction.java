package cn.com.belrezo.ext.autoconfigure.cat.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Records each call of the annotated method (of a Spring bean) as a CAT transaction.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CatTransaction {

    /** Transaction type; "Method" when empty. */
    String type() default "";

    /** Transaction name; {@code SimpleClassName.method} when empty. */
    String name() default "";
}
