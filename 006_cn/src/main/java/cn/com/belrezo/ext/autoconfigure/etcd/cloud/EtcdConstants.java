/*
 * Shared string constants for the etcd configuration source: its name, the path and property
 * separators, and the application-name key.
 */
package cn.com.belrezo.ext.autoconfigure.etcd.cloud;

public class EtcdConstants {

    public static final String NAME = "etcd";

    public static final String PATH_SEPARATOR = "/";

    public static final String PROPERTIES_SEPARATOR = ".";

    public static final String PROPERTY_SPRING_APPLICATION_NAME = "spring.application.name";

}
