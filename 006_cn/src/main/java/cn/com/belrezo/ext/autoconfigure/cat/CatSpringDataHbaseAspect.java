package cn.com.belrezo.ext.autoconfigure.cat;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Calls of the HbaseTemplate beans are recorded as CAT transactions of type "HBase".
 */
@Aspect
public class CatSpringDataHbaseAspect extends CatAspectSupport {

    @Around("execution(public * org.springframework.data.hadoop.hbase.HbaseOperations+.*(..))")
    public Object catJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        return proceedInCatTransaction(joinPoint, "HBase");
    }
}
