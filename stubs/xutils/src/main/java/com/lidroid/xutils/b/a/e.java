// Stand-in for xUtils 2: marks the primary-key field (short name); an int or long key is numbered by SQLite.
package com.lidroid.xutils.b.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface e {
}
