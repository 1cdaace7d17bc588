package cn.com.belrezo.ext.autoconfigure.cat;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Calls of the Elasticsearch template beans are recorded as CAT transactions of type "ElasticSearch".
 */
@Aspect
public class CatSpringDataElasticSearchPlugin extends CatAspectSupport {

    @Around("execution(public * org.springframework.data.elasticsearch.core.ElasticsearchOperations+.*(..))")
    public Object catJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        return proceedInCatTransaction(joinPoint, "ElasticSearch");
    }
}
