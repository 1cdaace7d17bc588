/*
 * Trims a discovery server list according to how busy the shared Apache HttpClient connection pool
 * is toward each server. setHttpClient runs at injection time and reaches through private fields
 * (the client's connManager, the manager's pool, then the pool's routeToPool) to keep the pool's
 * own per-route map. filterServerList then reads leased-connection counts from that map on every
 * call. Because the live map object is kept, each call sees the counts as they stand at that
 * moment, and filterServerList relies on setHttpClient having run first.
 */
package org.apache.http.pool;

import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ActivityCenterFilter {

    private static final Logger logger = LoggerFactory.getLogger(ActivityCenterFilter.class);

    private Map<HttpRoute, RouteSpecificPool<HttpRoute, ManagedHttpClientConnection, PoolEntry<HttpRoute, ManagedHttpClientConnection>>> routeToPool;

    private AtomicLong count = new AtomicLong();

    @Resource
    public void setHttpClient(HttpClient httpClient) throws Exception {
        // getDeclaredField looks only at the runtime class of the injected client, so this works
        // only when that exact class declares connManager and the field holds a
        // PoolingHttpClientConnectionManager.
        Field field = httpClient.getClass().getDeclaredField("connManager");
        field.setAccessible(true);
        PoolingHttpClientConnectionManager cm = (PoolingHttpClientConnectionManager) field.get(httpClient);
        field = cm.getClass().getDeclaredField("pool");
        field.setAccessible(true);
        AbstractConnPool pool = (AbstractConnPool) field.get(cm);

        field = AbstractConnPool.class.getDeclaredField("routeToPool");
        field.setAccessible(true);
        Map<HttpRoute, RouteSpecificPool<HttpRoute, ManagedHttpClientConnection, PoolEntry<HttpRoute, ManagedHttpClientConnection>>> routeToPool =
                (Map<HttpRoute, RouteSpecificPool<HttpRoute, ManagedHttpClientConnection, PoolEntry<HttpRoute, ManagedHttpClientConnection>>>)
                        field.get(pool);
        this.routeToPool = routeToPool;
    }

    public List<Server> filterServerList(List<Server> serverList) {
        // An empty list, or one whose first entry is not a DiscoveryEnabledServer, comes back as
        // the same object. Otherwise every entry is cast, so all entries must be
        // DiscoveryEnabledServer.
        if (serverList.isEmpty() || !(serverList.get(0) instanceof DiscoveryEnabledServer)) {
            return serverList;
        }

        // Copy the list so the removals below leave the caller's list intact.
        List<Server> servers = new ArrayList<>();
        for (Server server : serverList) {
            servers.add(server);
        }
        List<Integer> leaseList = new ArrayList<>();
        for (Server server : servers){
            String host = ((DiscoveryEnabledServer) server).getInstanceInfo().getIPAddr();
            int port = ((DiscoveryEnabledServer) server).getInstanceInfo().getPort();
            // The key is a plain http route to the instance's IP and port. A server with no
            // matching pool entry counts as 0 leased.
            RouteSpecificPool<HttpRoute, ManagedHttpClientConnection, PoolEntry<HttpRoute, ManagedHttpClientConnection>> val = routeToPool.get(
                    new HttpRoute(
                            new HttpHost(
                                    host,
                                    port,
                                    "http")
                    )
            );
            if( val != null ) {
                leaseList.add(val.getLeasedCount());
            } else {
                leaseList.add(0);
            }
        }
        // 计算已租用连接数的平均数
        int totalLeased = 0;
        for( Integer leased : leaseList){
            totalLeased += leased;
        }
        float avgLeased = totalLeased * 1f / leaseList.size();
        // Walk backwards so that removing index i does not shift the unvisited indexes, which stay
        // aligned with leaseList. Example: leases [2,10,3] give a total of 15 and an average of
        // 5.0; only 10 is above both 5.0 and 5, so that server is dropped. With [6,6] the average
        // is 6.0 and nothing is above it, so both servers stay.
        for (int i = leaseList.size() - 1;i>=0;i--) {
            Integer leased = leaseList.get(i);
            if (leased > avgLeased && leased > 5) {
                servers.remove(i);
            }
        }
        return servers;
    }
}
