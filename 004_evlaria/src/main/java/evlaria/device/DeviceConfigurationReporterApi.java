package evlaria.device;

/**
 * DeviceConfiguration.report() ignores the returned sent flag.
 */
public interface DeviceConfigurationReporterApi {
    /**
     * Report device configuration
     * @param configuration configuration
     * @return is sent
     */
    public boolean reportDeviceConfiguration(DeviceConfiguration configuration);
}
