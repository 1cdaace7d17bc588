/*
 * Splits each Guava cache returned by an intercepted build call into two caches behind one
 * wrapper: one for normal traffic and one for performance-test traffic. afterMethod takes the
 * cache that build returned and gets a second one by calling zuperCall. It wraps the pair in
 * AutoRoutingLocalCache, or in AutoRoutingLocalLoadingCache for the one-argument build. Each
 * wrapper method asks determineCache which delegate to use, and that reads PerfTestContext at call
 * time, so one wrapper serves different data depending on the mode in effect. beforeMethod and
 * handleMethodException do nothing.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.guava;

import cn.com.duiba.boot.perftest.PerfTestContext;
import cn.com.belrezo.ext.autoconfigure.javaagent.core.interceptor.enhance.InstanceMethodsAroundInterceptor;
import cn.com.belrezo.ext.autoconfigure.javaagent.core.interceptor.enhance.MethodInterceptResult;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import org.springframework.util.Assert;

public class GuavaCacheInterceptor implements InstanceMethodsAroundInterceptor {

    @Override
    public void beforeMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, MethodInterceptResult result) throws Throwable {
    }

    @Override
    public Object afterMethod(Object zuperCall, Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, Object ret) throws Throwable {
        // The assertion states that only build reaches this method. The parameter count then
        // separates build(), which returns a Cache, from the one-argument form, which returns a
        // LoadingCache. Any other count throws IllegalStateException.
        Assert.state("build".equals(method.getName()), "method name must be 'build', will not be here");
        if (method.getParameterCount() == 0) {
            // build() without a loader
            Cache cacheForNormal = (Cache)ret;
            // The original return value is kept for normal traffic, and the extra instance from
            // zuperCall is kept for perf-test traffic.
            Cache cacheForPerfTest = (Cache)((Callable)zuperCall).call();

            return new AutoRoutingLocalCache(cacheForNormal, cacheForPerfTest);
        } else if (method.getParameterCount() == 1) {
            LoadingCache cacheForNormal = (LoadingCache)ret;
            LoadingCache cacheForPerfTest = (LoadingCache)((Callable)zuperCall).call();

            return new AutoRoutingLocalLoadingCache(cacheForNormal, cacheForPerfTest);
        } else {
            throw new IllegalStateException("will never be here");
        }
    }

    @Override
    public void handleMethodException(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, Throwable t) {
    }


    /**
     * Holds no state beyond the two delegates and picks one again on every call, so consecutive
     * calls may reach different caches if the mode changes between them.
     */
    class AutoRoutingLocalCache<K, V> implements Cache<K, V>, Serializable {
        private Cache<K, V> cacheForNormal;
        private Cache<K, V> cacheForPerfTest;

        private static final long serialVersionUID = 1L;

        private AutoRoutingLocalCache(Cache<K, V> cacheForNormal, Cache<K, V> cacheForPerfTest) {
            this.cacheForNormal = cacheForNormal;
            this.cacheForPerfTest = cacheForPerfTest;
        }

        /**
         * Example: while PerfTestContext reports perf-test mode, put(k, v) writes only to
         * cacheForPerfTest. A later getIfPresent(k) outside that mode reads cacheForNormal and
         * returns null unless k was also stored there.
         */
        protected Cache<K, V> determineCache() {
            return PerfTestContext.isCurrentInPerfTestMode() ? cacheForPerfTest : cacheForNormal;
        }

        @Override
        public V getIfPresent(Object key) {
            return determineCache().getIfPresent(key);
        }

        @Override
        public V get(K key, Callable<? extends V> valueLoader) throws ExecutionException {
            // A null loader is rejected with NullPointerException before any cache is chosen.
            Preconditions.checkNotNull(valueLoader);
            return (V)determineCache().get(key, valueLoader);
        }

        @Override
        public ImmutableMap<K, V> getAllPresent(Iterable<?> keys) {
            return determineCache().getAllPresent(keys);
        }

        @Override
        public void put(K key, V value) {
            determineCache().put(key, value);
        }

        @Override
        public void putAll(Map<? extends K, ? extends V> m) {
            determineCache().putAll(m);
        }

        @Override
        public void invalidate(Object key) {
            Preconditions.checkNotNull(key);
            determineCache().invalidate(key);
        }

        @Override
        public void invalidateAll(Iterable<?> keys) {
            determineCache().invalidateAll(keys);
        }

        @Override
        public void invalidateAll() {
            determineCache().invalidateAll();
        }

        @Override
        public long size() {
            // size, and likewise stats, report only the cache chosen for the current mode, never
            // the two combined.
            return determineCache().size();
        }

        @Override
        public ConcurrentMap<K, V> asMap() {
            // The returned map is a view of whichever cache was chosen for this call. A caller
            // that keeps the map stays bound to that cache even after the mode changes.
            return determineCache().asMap();
        }

        @Override
        public CacheStats stats() {
            return determineCache().stats();
        }

        @Override
        public void cleanUp() {
            determineCache().cleanUp();
        }

        /**
         * Java serialization hook. The wrapper serializes as whatever the selected delegate's own
         * writeReplace produces, reached by reflection and setAccessible. getDeclaredMethod looks
         * only at the delegate's concrete class, and a missing or failing method surfaces as a
         * RuntimeException.
         */
        Object writeReplace() {
            Cache cache = determineCache();
            try {
                Method method = cache.getClass().getDeclaredMethod("writeReplace");
                method.setAccessible(true);
                return method.invoke(cache);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Adds the LoadingCache methods on top of the same routing. The constructor accepts only
     * LoadingCache delegates, which is what keeps the cast in determineCache valid.
     */
    class AutoRoutingLocalLoadingCache<K, V> extends AutoRoutingLocalCache<K, V> implements LoadingCache<K, V>, Serializable {
        private static final long serialVersionUID = 1L;

        private AutoRoutingLocalLoadingCache(LoadingCache<K, V> cacheForNormal, LoadingCache<K, V> cacheForPerfTest) {
            super(cacheForNormal, cacheForPerfTest);
        }

        @Override
        protected LoadingCache<K, V> determineCache() {
            return (LoadingCache<K, V>)super.determineCache();
        }

        @Override
        public V get(K key) throws ExecutionException {
            return (V)determineCache().get(key);
        }

        @Override
        public V getUnchecked(K key) {
            return (V)determineCache().getUnchecked(key);
        }

        @Override
        public ImmutableMap<K, V> getAll(Iterable<? extends K> keys) throws ExecutionException {
            return determineCache().getAll(keys);
        }

        @Override
        public void refresh(K key) {
            determineCache().refresh(key);
        }

        @Override
        public final V apply(K key) {
            return (V)determineCache().apply(key);
        }

        /**
         * Repeats the parent's reflective lookup against the LoadingCache delegate, with the same
         * failure handling.
         */
        @Override
        Object writeReplace() {
            LoadingCache cache = determineCache();
            try {
                Method method = cache.getClass().getDeclaredMethod("writeReplace");
                method.setAccessible(true);
                return method.invoke(cache);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
