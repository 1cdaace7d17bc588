/*
 * Finds the device's ISO country code from three sources in a fixed priority, then uses it as the
 * default region when libphonenumber parses numbers. Each public call reads telephony and locale
 * again, so nothing is cached and results follow SIM or network changes.
 */
package evlaria.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import java.util.Locale;

import evlaria.providers.DeviceCountryProvider;
import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

/**
 * The country the device is in: its SIM's, else its network's, else its locale's.
 */
public class DeviceCountryUtil implements DeviceCountryProvider {
    /**
     * These values are also the indexes into the array built by codes(), so they must stay in that
     * array's order.
     */
    public static final int ORIGIN_SIM = 0;
    public static final int ORIGIN_NETWORK = 1;
    public static final int ORIGIN_LOCALE = 2;

    @NonNull
    private final Context context;
    @NonNull
    private final PhoneNumberUtil phoneNumberUtil;

    public DeviceCountryUtil(@NonNull Context context, @NonNull PhoneNumberUtil phoneNumberUtil) {
        this.context = context;
        this.phoneNumberUtil = phoneNumberUtil;
    }

    @NonNull
    private String[] codes() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service both the SIM and network entries are null, and the locale
        // decides.
        String sim = telephony == null ? null : telephony.getSimCountryIso();
        String network = telephony == null ? null : telephony.getNetworkCountryIso();
        return new String[]{sim, network, Locale.getDefault().getCountry()};
    }

    @NonNull
    @Override
    public String getDeviceCountryCode() {
        String[] codes = codes();
        // Example: an empty SIM ISO and "de" from the network give origin 1, so codes[1] is
        // returned as "DE". The locale's country may itself be empty, which gives "".
        return codes[getDeviceCountryCodeOrigin()].toUpperCase(Locale.ROOT);
    }

    @Override
    public int getDeviceCountryCodeOrigin() {
        String[] codes = codes();
        // A null code and an empty code both count as missing.
        if (codes[ORIGIN_SIM] != null && !codes[ORIGIN_SIM].isEmpty()) return ORIGIN_SIM;
        if (codes[ORIGIN_NETWORK] != null && !codes[ORIGIN_NETWORK].isEmpty()) return ORIGIN_NETWORK;
        return ORIGIN_LOCALE;
    }

    /** The region of an international number; the device's country for a local one. */
    @NonNull
    @Override
    public String getCountryCode(@NonNull String phone) {
        try {
            // A number with a leading + carries its own country code; any other number is parsed
            // as local to the device's region. The device country is used when no region matches
            // or the text does not parse.
            String region = phoneNumberUtil.getRegionCodeForNumber(phoneNumberUtil.parse(phone, getDeviceCountryCode()));
            return region == null ? getDeviceCountryCode() : region;
        } catch (NumberParseException e) {
            return getDeviceCountryCode();
        }
    }
}
