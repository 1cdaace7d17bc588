package evlaria.shift;

import androidx.annotation.NonNull;

import evlaria.models.enums.DriverActionRule;

/**
 * The shift a driver action belongs to.
 */
public interface ShiftStatusProvider {
    /**
     * @return the current shift id; 0 for actions due before a shift starts
     */
    long getShiftIdByRule(@NonNull DriverActionRule rule);
}
