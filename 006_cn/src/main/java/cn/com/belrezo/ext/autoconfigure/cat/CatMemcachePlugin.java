package cn.com.belrezo.ext.autoconfigure.cat;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Calls of the memcached client beans are recorded as CAT transactions of type "Cache.memcache".
 */
@Aspect
public class CatMemcachePlugin extends CatAspectSupport {

    @Around("execution(public * net.rubyeye.xmemcached.MemcachedClient+.*(..))")
    public Object catJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        return proceedInCatTransaction(joinPoint, "Cache.memcache");
    }
}
