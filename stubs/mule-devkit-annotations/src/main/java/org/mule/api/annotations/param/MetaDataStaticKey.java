// Stand-in for the Mule DevKit annotation library (not served): the one annotation the connector uses.
package org.mule.api.annotations.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the fixed metadata key (e.g. "InMessage") of an operation's result or parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface MetaDataStaticKey {
  String type() default "";
}
