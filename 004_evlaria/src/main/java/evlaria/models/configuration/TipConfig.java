/*
 * Holds tip options: preset amounts, percentage or cash type, currency symbol, signature
 * requirement and whether a custom amount is allowed. An instance is built from JSON with a
 * default for each key, from the defaults alone, or from an Android Parcel. writeToParcel and the
 * Parcel constructor must keep the same field order, because Parcel values are read back by
 * position.
 */
package evlaria.models.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipConfig implements Parcelable {
    public static final int TIP_TYPE_PERCENTAGE = 0;
    public static final int TIP_TYPE_CASH = 1;

    public static final String PARAM_NAME_TIP_AMOUNTS = "tip_amounts";
    public static final String PARAM_NAME_TIP_TYPE = "tip_type";
    public static final String PARAM_NAME_TIP_CURRENCY = "tip_currency";
    public static final String PARAM_NAME_TIP_SIGNATURE = "tip_require_signature";
    public static final String PARAM_NAME_TIP_OTHER_AMOUNT_ENABLED = "tip_other_amount_enabled";

    /**
     * Shared by every instance that falls back to defaults, and getAmounts hands out this same
     * array, so writing into the result changes the defaults for all of them.
     */
    public static final float[] TIP_AMOUNTS_DEFAULT = new float[] { 5, 10, 15 };
    private static final int TIP_TYPE_DEFAULT = TIP_TYPE_PERCENTAGE;
    private static final boolean TIP_REQUIRE_SIGNATURE_DEFAULT = true;
    private static final boolean TIP_OTHER_AMOUNT_ENABLED_DEFAULT = true;
    private static final String TIP_CURRENCY_DEFAULT = "$";

    private float[] amounts;
    public int type;
    private String currency;
    private boolean requireSignature;
    private boolean otherAmountEnabled;

    public TipConfig() {
        resetToDefaults();
    }

    public TipConfig(@NonNull final JSONObject jsonObject) {
        amounts = parseAmounts(jsonObject.optJSONArray(PARAM_NAME_TIP_AMOUNTS));
        type = jsonObject.optInt(PARAM_NAME_TIP_TYPE, TIP_TYPE_DEFAULT);
        currency = jsonObject.optString(PARAM_NAME_TIP_CURRENCY, TIP_CURRENCY_DEFAULT);
        requireSignature = jsonObject.optBoolean(PARAM_NAME_TIP_SIGNATURE, TIP_REQUIRE_SIGNATURE_DEFAULT);
        otherAmountEnabled = jsonObject.optBoolean(PARAM_NAME_TIP_OTHER_AMOUNT_ENABLED, TIP_OTHER_AMOUNT_ENABLED_DEFAULT);
    }

    /**
     * Reads in exactly the order writeToParcel writes: amounts, type, currency, then the two
     * booleans as bytes, where any non-zero byte means true.
     */
    public TipConfig(final Parcel in) {
        amounts = in.createFloatArray();
        type = in.readInt();
        currency = in.readString();
        requireSignature = in.readByte() != 0;
        otherAmountEnabled = in.readByte() != 0;
    }

    public static final Creator<TipConfig> CREATOR = new Creator<TipConfig>() {
        @Override
        public TipConfig createFromParcel(final Parcel in) {
            return new TipConfig(in);
        }

        @Override
        public TipConfig[] newArray(final int size) {
            return new TipConfig[size];
        }
    };

    /**
     * When given an array this also overwrites the amounts field as a side effect. Entries that
     * are not numbers give NaN from optDouble and are skipped, which leaves 0 in that slot, so [5,
     * null, 20] becomes [5.0, 0.0, 20.0]. An empty array gives an empty result, not the defaults.
     */
    public float[] parseAmounts(@Nullable final JSONArray arrayAmounts) {
        if (arrayAmounts != null) {
            amounts = new float[arrayAmounts.length()];
            for (int i = 0; i < arrayAmounts.length(); i++) {
                final double value = arrayAmounts.optDouble(i);
                if (!Double.isNaN(value)) {
                    amounts[i] = (float) value;
                }
            }
        } else {
            // Only a missing tip_amounts key falls back to 5, 10 and 15.
            return TIP_AMOUNTS_DEFAULT;
        }
        return amounts;
    }

    public float[] getAmounts() {
        return amounts;
    }

    public int getType() {
        return type;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean isRequireSignature() {
        return requireSignature;
    }

    public boolean isOtherAmountEnabled() {
        return otherAmountEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order of these writes is the contract the Parcel constructor reads against; reorder
        // both or neither.
        dest.writeFloatArray(amounts);
        dest.writeInt(type);
        dest.writeString(currency);
        dest.writeByte((byte) (requireSignature ? 1 : 0));
        dest.writeByte((byte) (otherAmountEnabled ? 1 : 0));
    }

    public final void resetToDefaults() {
        amounts = TIP_AMOUNTS_DEFAULT;
        type = TIP_TYPE_DEFAULT;
        currency = TIP_CURRENCY_DEFAULT;
        requireSignature = TIP_REQUIRE_SIGNATURE_DEFAULT;
        otherAmountEnabled = TIP_OTHER_AMOUNT_ENABLED_DEFAULT;
    }
}
