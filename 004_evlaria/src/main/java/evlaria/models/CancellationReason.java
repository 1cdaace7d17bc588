/*
 * Carries one cancellation reason, read from JSON or from a Parcel so it can move between Android
 * components. writeToParcel and the Parcel constructor must handle the id and the two strings in
 * the same order, and CREATOR is what the platform calls to rebuild instances. equals and hashCode
 * compare all three fields and accept null strings.
 */
package evlaria.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class CancellationReason implements Parcelable
{
    public static final String PARAM_ID         = "id";
    public static final String PARAM_REASON     = "reason";
    public static final String PARAM_TEXT       = "other_text";

    /**
     * Missing keys give id 0 and empty strings instead of throwing.
     */
    public CancellationReason(@NonNull JSONObject json)
    {
        id = json.optLong(PARAM_ID);
        reason = json.optString(PARAM_REASON);
        otherText = json.optString(PARAM_TEXT);
    }

    /**
     * Declared after the JSON constructor, which Java allows; they have no initializers, so
     * nothing overwrites what either constructor assigns.
     */
    private long id;
    private String reason;
    private String otherText;

    public long getId()
    {
        return id;
    }

    public String getReason()
    {
        return reason;
    }

    public String getOtherText()
    {
        return otherText;
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because no file descriptors are written to the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Order is id, reason, otherText; the Parcel constructor reads in this same order, and
        // changing one without the other would mix up the fields.
        dest.writeLong(this.id);
        dest.writeString(this.reason);
        dest.writeString(this.otherText);
    }

    public CancellationReason(Parcel in)
    {
        this.id = in.readLong();
        this.reason = in.readString();
        this.otherText = in.readString();
    }

    public static final Creator<CancellationReason> CREATOR = new Creator<CancellationReason>()
    {
        @Override
        public CancellationReason createFromParcel(Parcel source)
        {
            return new CancellationReason(source);
        }

        @Override
        public CancellationReason[] newArray(int size)
        {
            return new CancellationReason[size];
        }
    };

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CancellationReason that = (CancellationReason) o;

        if (id != that.id) return false;
        // Null checks are needed because strings read back from a Parcel may be null, unlike those
        // set by the JSON constructor.
        if (reason != null ? !reason.equals(that.reason) : that.reason != null)
            return false;
        return otherText != null ? otherText.equals(that.otherText) : that.otherText == null;
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit id into 32 bits by XORing its halves; a null string contributes 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (reason != null ? reason.hashCode() : 0);
        result = 31 * result + (otherText != null ? otherText.hashCode() : 0);
        return result;
    }
}
