// Stand-in for the service platform's fuse parameters: named values handed to a fuse.
package com.drarenor.gateway.fuse.execute;

import java.util.HashMap;
import java.util.Map;

public class DWFuseParameter {

    private final Map<String, Object> values = new HashMap<>();

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
