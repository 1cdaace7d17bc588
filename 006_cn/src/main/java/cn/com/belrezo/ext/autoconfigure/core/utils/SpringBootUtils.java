package cn.com.belrezo.ext.autoconfigure.core.utils;

/**
 * How the application was launched.
 */
public final class SpringBootUtils {

    private SpringBootUtils() {
    }

    /** Started from an executable (fat) jar by Spring Boot's launcher. */
    public static boolean isJarInJarMode() {
        return SpringBootUtils.class.getClassLoader().getClass().getName()
                .startsWith("org.springframework.boot.loader.");
    }

    /** Running inside a JUnit test (a JUnit runner is on the current call stack). */
    public static boolean isUnitTestMode() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (element.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }
}
