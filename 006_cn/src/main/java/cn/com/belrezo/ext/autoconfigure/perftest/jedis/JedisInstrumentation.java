/*
 * Declares an agent plugin that enhances redis.clients.jedis.Jedis and sends its command methods
 * through JedisMethodInterceptor. No constructors are intercepted. A single instance-method
 * intercept point picks the methods, names the interceptor by class name and declares argument
 * overriding.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.jedis;

import cn.com.belrezo.ext.autoconfigure.javaagent.core.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.javaagent.core.interceptor.InstanceMethodsInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.javaagent.core.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import cn.com.belrezo.ext.autoconfigure.javaagent.core.match.ClassMatch;
import cn.com.belrezo.ext.autoconfigure.javaagent.core.match.NameMatch;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

import redis.clients.jedis.AdvancedJedisCommands;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.MultiKeyCommands;
import redis.clients.jedis.ScriptingCommands;

public class JedisInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {
    private static final String ENHANCE_CLASS = "redis.clients.jedis.Jedis";
    private static final String JEDIS_METHOD_INTERCET_CLASS = JedisMethodInterceptor.class.getName();

    @Override
    public ClassMatch enhanceClass() {
        // Matches by one class name, in contrast to the hierarchy match used for pipelines.
        return NameMatch.byName(ENHANCE_CLASS);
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
                        // Selects each method that overrides one from JedisCommands,
                        // MultiKeyCommands, ScriptingCommands or AdvancedJedisCommands. It also
                        // selects any method named flushDB, matched by name alone whatever its
                        // parameters.
                        return ElementMatchers.isOverriddenFrom(JedisCommands.class).or(ElementMatchers.isOverriddenFrom(MultiKeyCommands.class).or(ElementMatchers.isOverriddenFrom(ScriptingCommands.class))).or(ElementMatchers.isOverriddenFrom(AdvancedJedisCommands.class)).or(ElementMatchers.named("flushDB"));
                    }

                    @Override
                    public String getMethodsInterceptor() {
                        return JEDIS_METHOD_INTERCET_CLASS;
                    }

                    @Override
                    public boolean isOverrideArgs() {
                        // Returns true, unlike PipelineInstrumentation, so this intercept point is
                        // declared as one that overrides arguments.
                        return true;
                    }
                }
        };
    }
}
