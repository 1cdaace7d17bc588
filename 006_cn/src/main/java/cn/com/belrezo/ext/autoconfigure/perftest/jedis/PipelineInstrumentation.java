/*
 * Declares an agent plugin that enhances redis.clients.jedis.PipelineBase and the types in its
 * hierarchy, and passes their pipeline command methods to PipelineMethodInterceptor. No
 * constructors are intercepted. The single intercept point does not declare argument overriding.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.jedis;

import cn.com.belrezo.ext.autoconfigure.javaagent.core.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.javaagent.core.interceptor.InstanceMethodsInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.javaagent.core.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import cn.com.belrezo.ext.autoconfigure.javaagent.core.match.ClassMatch;
import cn.com.belrezo.ext.autoconfigure.javaagent.core.match.HierarchyMatch;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

import redis.clients.jedis.BinaryRedisPipeline;
import redis.clients.jedis.RedisPipeline;

public class PipelineInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {
    private static final String ENHANCE_CLASS = "redis.clients.jedis.PipelineBase";
    /**
     * Despite its name, this holds the class name of PipelineMethodInterceptor, not the Jedis
     * interceptor.
     */
    private static final String JEDIS_METHOD_INTERCET_CLASS = PipelineMethodInterceptor.class.getName();

    @Override
    public ClassMatch enhanceClass() {
        // Matches by type hierarchy rather than by one exact name, so types that extend
        // PipelineBase are also candidates.
        return HierarchyMatch.byHierarchyMatch(new String[]{ENHANCE_CLASS});
    }

    @Override
    protected ConstructorInterceptPoint[] getConstructorsInterceptPoints() {
        return new ConstructorInterceptPoint[0];
    }

    @Override
    protected InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints() {
        return new InstanceMethodsInterceptPoint[] {
                new InstanceMethodsInterceptPoint() {
                    @Override
                    public ElementMatcher<MethodDescription> getMethodsMatcher() {
                        // Matches methods that override a RedisPipeline or BinaryRedisPipeline
                        // method, so both the String-key and the byte-array-key command variants
                        // are covered.
                        return ElementMatchers.isOverriddenFrom(RedisPipeline.class).or(ElementMatchers.isOverriddenFrom(BinaryRedisPipeline.class));
                    }

                    @Override
                    public String getMethodsInterceptor() {
                        return JEDIS_METHOD_INTERCET_CLASS;
                    }

                    @Override
                    public boolean isOverrideArgs() {
                        // False here, in contrast to JedisInstrumentation, so this point does not
                        // declare argument overriding.
                        return false;
                    }
                }
        };
    }
}
