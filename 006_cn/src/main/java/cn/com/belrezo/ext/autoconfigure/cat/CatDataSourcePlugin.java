package cn.com.belrezo.ext.autoconfigure.cat;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Connections taken from DataSource beans are recorded as CAT transactions of type "DataSource".
 */
@Aspect
public class CatDataSourcePlugin extends CatAspectSupport {

    @Around("execution(* javax.sql.DataSource+.getConnection(..))")
    public Object catJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        return proceedInCatTransaction(joinPoint, "DataSource");
    }
}
