package cn.com.belrezo.ext.autoconfigure.javaagent.core.interceptor.enhance;

import cn.com.belrezo.ext.autoconfigure.javaagent.core.interceptor.StaticMethodsInterceptPoint;

/**
 * Plugin define that only enhances instance methods.
 */
public abstract class ClassInstanceMethodsEnhancePluginDefine extends ClassEnhancePluginDefine {
    /**
     * Instance-only plugins intercept no static methods.
     *
     * @return null
     */
    @Override
    protected StaticMethodsInterceptPoint[] getStaticMethodsInterceptPoints() {
        // Returning null rather than an empty array signals that no static method interception
        // points exist.
        return null;
    }

}
