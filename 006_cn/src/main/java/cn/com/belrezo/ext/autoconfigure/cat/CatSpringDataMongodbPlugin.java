package cn.com.belrezo.ext.autoconfigure.cat;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Calls of the MongoTemplate beans are recorded as CAT transactions of type "MongoDB".
 */
@Aspect
public class CatSpringDataMongodbPlugin extends CatAspectSupport {

    @Around("execution(public * org.springframework.data.mongodb.core.MongoOperations+.*(..))")
    public Object catJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        return proceedInCatTransaction(joinPoint, "MongoDB");
    }
}
