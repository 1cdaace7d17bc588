package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.util.StringUtils;

/**
 * The client's license key factory. It reads, writes and checks license keys issued elsewhere;
 * encoding hands on the key the license already holds and never creates or signs one.
 */
public class LicenseKeyFactoryDefault extends LicenseKeyFactory {

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * @return the issued key of the license, or null if it holds none.
     */
    @Override
    public String encodeKey(LicenseKey key) {
        String licenseKey = key.getLicenseKey();
        return StringUtils.isBlank(licenseKey) ? null : licenseKey;
    }
}
