/*
 * Reads the annotation bound by the pointcut, fills its empty fields with defaults, and runs the
 * method inside CatUtils.executeInCatTransaction.
 */
package cn.com.belrezo.ext.autoconfigure.cat.annotation;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Runs the methods marked with {@link CatTransaction} inside a CAT transaction.
 */
@Aspect
public class CatTransactionAspect {

    @Around("@annotation(catTransaction)")
    public Object catJoinPoint(ProceedingJoinPoint joinPoint, CatTransaction catTransaction) throws Throwable {
        // With both fields empty, a method place on OrderService gets type Method and name
        // OrderService.place.
        String type = catTransaction.type().isEmpty() ? "Method" : catTransaction.type();
        String name = catTransaction.name().isEmpty()
                ? joinPoint.getSignature().getDeclaringType().getSimpleName() + "." + joinPoint.getSignature().getName()
                : catTransaction.name();
        return CatUtils.executeInCatTransaction(joinPoint::proceed, type, name);
    }
}
