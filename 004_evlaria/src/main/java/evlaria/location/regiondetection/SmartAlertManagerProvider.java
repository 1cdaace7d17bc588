/*
 * Lets callers obtain a SmartAlertManager through an interface rather than a concrete type.
 */
package evlaria.location.regiondetection;

public interface SmartAlertManagerProvider {
    SmartAlertManager getSmartAlertManager();
}
