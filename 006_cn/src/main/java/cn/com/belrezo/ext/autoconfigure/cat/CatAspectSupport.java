package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Base of the CAT plugins: runs the intercepted call inside a CAT transaction of the given type,
 * named {@code SimpleClassName.method}.
 */
public abstract class CatAspectSupport {

    protected Object proceedInCatTransaction(ProceedingJoinPoint joinPoint, String type) throws Throwable {
        String name = joinPoint.getSignature().getDeclaringType().getSimpleName() + "." + joinPoint.getSignature().getName();
        return CatUtils.executeInCatTransaction(joinPoint::proceed, type, name);
    }
}
