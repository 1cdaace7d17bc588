package cn.com.belrezo.ext.autoconfigure.javaagent.core;

/**
 * {@link NullClassLoader} use to confirm that a class load exits or not,this class loader
 * find nothing.
 */
final class NullClassLoader extends ClassLoader {

    /**
     * Shared single instance; it is created through the default constructor, so its parent is the
     * system class loader.
     */
    static NullClassLoader INSTANCE = new NullClassLoader();

}
