// Stand-in for the service platform's fuse executor: runs the fuse once and wraps its answer (no breaker, no rate limit).
package com.drarenor.gateway.fuse;

import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.gateway.fuse.execute.DWFuseReturnResponse;

public class DWFuseExecutor {

    public static <T> DWFuseReturnResponse<T> execute(DWReturnFuse<T> fuse, DWFuseParameter parameter,
            OutboundConfig outboundConfig, DWFuseOption option) throws Exception {
        return new DWFuseReturnResponse<T>(fuse.execute(parameter));
    }
}
