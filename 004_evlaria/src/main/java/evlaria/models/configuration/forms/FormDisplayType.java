/*
 * Enumerates three form display modes: manual, after check-in and before check-in.
 */
package evlaria.models.configuration.forms;

public enum FormDisplayType {
    MANUALLY,
    AFTER_CHECKIN,
    BEFORE_CHECKIN
}
