package cn.com.belrezo.ext.autoconfigure.cat;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Calls of the RedisClient beans are recorded as CAT transactions of type "Cache.redis".
 */
@Aspect
public class CatRediscachePlugin extends CatAspectSupport {

    @Around("execution(public * cn.com.duiba.wolf.redis.RedisClient.*(..))")
    public Object catJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        return proceedInCatTransaction(joinPoint, "Cache.redis");
    }
}
