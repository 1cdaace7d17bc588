/*
 * Holds string constants for etcd configuration: the application-name property key, a source name,
 * and separators.
 */
package cn.com.belrezo.ext.autoconfigure.etcd;

public class EtcdConstants {
    public static final String PROPERTY_SPRING_APPLICATION_NAME = "spring.application.name";

    public static final String NAME = "etcd";
    public static final String PATH_SEPARATOR = "/";
    public static final String PROPERTIES_SEPARATOR = ".";
}
