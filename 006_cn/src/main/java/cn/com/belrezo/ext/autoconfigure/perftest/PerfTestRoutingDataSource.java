/*
 * Routes each connection request by the current thread's perf-test flag: flagged threads get a
 * shadow DBCP2 pool, all other threads get the wrapped original pool. Routing goes through the
 * overridden determineTargetDataSource rather than the key map of AbstractRoutingDataSource, so
 * the shadow pool never enters that map. getShadeDataSource builds the shadow pool once, on first
 * use, under the instance lock. destroy closes it when the bean is disposed.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.duiba.boot.perftest.PerfTestContext;
import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import javax.sql.DataSource;
import java.util.Collections;

/**
 * Sends perf-test traffic to a shadow database and all other traffic to the original one. The
 * shadow database is {@code duiba.perftest.datasource.url} if set, else the original URL with the
 * database name prefixed by {@code perftest_}; it is opened on first use with the original's
 * driver and credentials.
 */
public class PerfTestRoutingDataSource extends AbstractRoutingDataSource implements DisposableBean {

    private static final String ORIGINAL = "original";
    private static final String SHADE = "shade";
    static final String SHADE_DB_PREFIX = "perftest_";

    private final DataSource originalDataSource;
    private final Environment environment;
    /**
     * Null until the first perf-test lookup. It is volatile so that the unlocked first check in
     * getShadeDataSource sees a fully built pool.
     */
    private volatile BasicDataSource shadeDataSource;

    public PerfTestRoutingDataSource(DataSource originalDataSource, Environment environment) {
        this.originalDataSource = originalDataSource;
        this.environment = environment;
        // AbstractRoutingDataSource needs a non-null target map when its properties are set.
        // Routing itself ignores this map because determineTargetDataSource is overridden.
        setTargetDataSources(Collections.<Object, Object>singletonMap(ORIGINAL, originalDataSource));
        setDefaultTargetDataSource(originalDataSource);
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return PerfTestContext.isCurrentInPerfTestMode() ? SHADE : ORIGINAL;
    }

    @Override
    protected DataSource determineTargetDataSource() {
        // Only the shadow branch can throw, because it builds the shadow pool on first use and
        // fails when the original is not a BasicDataSource.
        return SHADE.equals(determineCurrentLookupKey()) ? getShadeDataSource() : originalDataSource;
    }

    @Override
    public synchronized void destroy() throws Exception {
        // Holding the same lock used for creation stops a pool that is being built from being
        // stored after this method reads the field. Only the shadow pool is closed here, not the
        // original.
        BasicDataSource shade = shadeDataSource;
        shadeDataSource = null;
        if (shade != null) {
            shade.close();
        }
    }

    /** The original pool, when it is a DBCP2 pool (else null). */
    public BasicDataSource getOriginalDataSource() {
        return originalDataSource instanceof BasicDataSource ? (BasicDataSource) originalDataSource : null;
    }

    public BasicDataSource getShadeDataSource() {
        if (shadeDataSource == null) {
            synchronized (this) {
                if (shadeDataSource == null) {
                    BasicDataSource original = getOriginalDataSource();
                    if (original == null) {
                        throw new IllegalStateException("perf test needs a dbcp2 BasicDataSource, got " + originalDataSource.getClass().getName());
                    }
                    BasicDataSource shade = new BasicDataSource();
                    shade.setDriverClassName(original.getDriverClassName());
                    // An explicit duiba.perftest.datasource.url takes precedence; otherwise the
                    // database name in the original URL gets the perftest_ prefix. Driver,
                    // credentials and maximum pool size are copied from the original.
                    shade.setUrl(environment.getProperty("duiba.perftest.datasource.url", shadeUrl(original.getUrl())));
                    shade.setUsername(original.getUsername());
                    shade.setPassword(original.getPassword());
                    shade.setMaxTotal(original.getMaxTotal());
                    shadeDataSource = shade;
                }
            }
        }
        return shadeDataSource;
    }

    /** e.g. jdbc:mysql://db:3306/shop?useSSL=false gives jdbc:mysql://db:3306/perftest_shop?useSSL=false. */
    static String shadeUrl(String url) {
        int query = url.indexOf('?') < 0 ? url.length() : url.indexOf('?');
        int slash = url.lastIndexOf('/', query);
        return url.substring(0, slash + 1) + SHADE_DB_PREFIX + url.substring(slash + 1);
    }
}
