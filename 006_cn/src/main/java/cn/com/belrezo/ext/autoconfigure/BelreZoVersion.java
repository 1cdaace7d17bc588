/*
 * Reads the implementation version from this class's package manifest, returning null when it is
 * unavailable.
 */
package cn.com.belrezo.ext.autoconfigure;

/**
 * belrezo version
 *
 **/
public final class BelreZoVersion {
    private BelreZoVersion() {
    }

    public static String getVersion() {
        final Package pkg = BelreZoVersion.class.getPackage();
        return (pkg != null ? pkg.getImplementationVersion() : null);
    }
}
