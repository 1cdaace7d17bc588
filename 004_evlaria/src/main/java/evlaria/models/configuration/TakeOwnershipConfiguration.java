package evlaria.models.configuration;

/**
 * Whether the driver may take over tasks of other drivers.
 */
public interface TakeOwnershipConfiguration {
    boolean isEnabled();
}
