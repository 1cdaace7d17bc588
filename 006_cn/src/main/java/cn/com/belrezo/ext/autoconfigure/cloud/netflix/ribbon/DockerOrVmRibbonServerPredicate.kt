/*
 * Accepts a discovered server only when its "run.in.docker" metadata flag matches this predicate's
 * Docker flag.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon

import cn.com.duiba.boot.netflix.ribbon.RibbonServerPredicate
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer

data class DockerOrVmRibbonServerPredicate(var isCurrentRunInDocker: Boolean) : RibbonServerPredicate {
    override fun test(server: DiscoveryEnabledServer?): Boolean {
        val instanceInfo = server?.instanceInfo
        val runInDocker = instanceInfo?.metadata?.get("run.in.docker")
        // A null server, missing metadata, or any value other than exactly "true" counts as not in
        // Docker, so it matches only when isCurrentRunInDocker is false.
        val runInDockerBol = "true" == runInDocker
        return isCurrentRunInDocker == runInDockerBol
    }
}
