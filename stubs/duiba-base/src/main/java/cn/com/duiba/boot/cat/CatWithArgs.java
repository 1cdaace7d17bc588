// Stand-in for the maker's base library (cn.com.duiba): adds the chosen arguments to a method's CAT transaction name.
package cn.com.duiba.boot.cat;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CatWithArgs {

    /** Indexes of the arguments to add, e.g. {0, 2}. */
    int[] argIndexes() default {};
}
