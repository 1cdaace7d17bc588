package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.duiba.boot.perftest.PerfTestContext;
import com.mongodb.DB;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.data.mongodb.MongoDbFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In perf-test mode, MongoDB operations on a configured database go to its shadow database
 * {@code perftest_<name>}.
 */
@Aspect
public class SpringDataMongodbPerfAspect {

    /** Database name to its original URI, filled from the MongoProperties beans. */
    public static final Map<String, String> OriginDataBaseUri = new ConcurrentHashMap<>();

    @Around("execution(* org.springframework.data.mongodb.MongoDbFactory+.getDb())")
    public Object mongoDbFactoryJoinPoint(final ProceedingJoinPoint joinPoint) throws Throwable {
        DB db = (DB) joinPoint.proceed();
        if (db == null || !PerfTestContext.isCurrentInPerfTestMode() || !OriginDataBaseUri.containsKey(db.getName())) {
            return db;
        }
        PerfTestContext.debugInfo("mongodb");
        return ((MongoDbFactory) joinPoint.getTarget()).getDb(PerfTestRoutingDataSource.SHADE_DB_PREFIX + db.getName());
    }
}
