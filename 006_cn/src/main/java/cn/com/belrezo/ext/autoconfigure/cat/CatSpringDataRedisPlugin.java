package cn.com.belrezo.ext.autoconfigure.cat;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Calls of the RedisTemplate beans are recorded as CAT transactions of type "Cache.redis".
 */
@Aspect
public class CatSpringDataRedisPlugin extends CatAspectSupport {

    @Around("execution(public * org.springframework.data.redis.core.RedisOperations+.*(..))")
    public Object catJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        return proceedInCatTransaction(joinPoint, "Cache.redis");
    }
}
