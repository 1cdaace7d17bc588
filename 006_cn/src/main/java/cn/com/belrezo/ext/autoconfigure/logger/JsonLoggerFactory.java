/*
 * Deprecated pass-through that gives a class or name straight to SLF4J's LoggerFactory and returns
 * that logger unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class JsonLoggerFactory {

    public static Logger getLogger(Class<?> key) {
        return LoggerFactory.getLogger(key);
    }

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
