// Stand-in for xUtils 2: a failed database operation (short name).
package com.lidroid.xutils.c;

public class b extends Exception {
    public b(String message, Throwable cause) {
        super(message, cause);
    }
}
