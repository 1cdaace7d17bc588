// Stand-in for xUtils 2: the table an entity class is stored in (short name).
package com.lidroid.xutils.b.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface h {
    String a();
}
