/*
 * Validates phone numbers with libphonenumber, taking the device country from DeviceCountryUtil as
 * the default region so that local numbers without a + can be parsed.
 */
package evlaria.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.content.infrastracture.PhoneNumberValidator;
import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

/**
 * Checks phone numbers against the numbering plan of their country (the device's for local ones).
 */
public class PhoneNumberTool implements PhoneNumberValidator {
    @NonNull
    private final PhoneNumberUtil phoneNumberUtil;
    @NonNull
    private final DeviceCountryUtil deviceCountryUtil;

    public PhoneNumberTool(@NonNull PhoneNumberUtil phoneNumberUtil, @NonNull DeviceCountryUtil deviceCountryUtil) {
        this.phoneNumberUtil = phoneNumberUtil;
        this.deviceCountryUtil = deviceCountryUtil;
    }

    @Override
    public boolean isValidPhoneNumber(@Nullable String phone) {
        // Null and blank input are rejected before the country lookup and the parse.
        if (phone == null || phone.trim().isEmpty()) {
            return false;
        }
        try {
            // parse only checks the format. isValidNumber then checks length and prefix against
            // the region's plan. A parse failure counts as invalid and is not thrown on.
            return phoneNumberUtil.isValidNumber(phoneNumberUtil.parse(phone, deviceCountryUtil.getDeviceCountryCode()));
        } catch (NumberParseException e) {
            return false;
        }
    }
}
