// Stand-in for the maker's base library (cn.com.duiba): a rule that tells whether Ribbon may pick a discovered server.
package cn.com.duiba.boot.netflix.ribbon;

import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

public interface RibbonServerPredicate {

    boolean test(DiscoveryEnabledServer server);
}
