// Stand-in for the service platform's fuse (circuit-breaker) API: one guarded call that returns a value.
package com.drarenor.gateway.fuse;

import com.drarenor.gateway.fuse.execute.DWFuseParameter;

public interface DWReturnFuse<T> {

    T execute(DWFuseParameter fuseParameter) throws Exception;
}
