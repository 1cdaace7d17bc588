/*
 * A cash deposit built from fields or from a server JSON object. The amount is fixed to two
 * decimals, rounding half up, on both construction paths. Text fields turn a JSON null into Java
 * null, and a missing or empty deposit time means the deposit is still open.
 */
package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Cash the driver deposits: open until it has a deposit time.
 */
public class Deposit {
    private final long id;
    @Nullable
    private final String uuid;
    @Nullable
    private final String externalId;
    @Nullable
    private final String slipImage;
    @Nullable
    private final String depositedAt;
    @NonNull
    private final BigDecimal amount;

    public Deposit(long id, @Nullable String uuid, @Nullable String externalId, @Nullable String slipImage,
                   @Nullable String depositedAt, @NonNull BigDecimal amount) {
        this.id = id;
        this.uuid = uuid;
        this.externalId = externalId;
        this.slipImage = slipImage;
        this.depositedAt = depositedAt;
        // For example, 12.345 becomes 12.35 and 7 becomes 7.00, so display and comparisons always
        // see two decimal places.
        this.amount = amount.setScale(2, RoundingMode.HALF_UP);
    }

    public Deposit(@NonNull JSONObject json) {
        // A missing amount defaults to 0. BigDecimal.valueOf goes through the double's shortest
        // text, so 0.1 stays 0.1 rather than its full binary expansion.
        this(json.optLong("id"), text(json, "uuid"), text(json, "external_id"), text(json, "slip_image"),
                text(json, "deposited_at"), BigDecimal.valueOf(json.optDouble("amount", 0)));
    }

    @Nullable
    private static String text(JSONObject json, String key) {
        // isNull is true for a missing key or a JSON null. Both give null, rather than optString's
        // empty string or the text "null".
        return json.isNull(key) ? null : json.optString(key);
    }

    public long getId() {
        return id;
    }

    @Nullable
    public String getUuid() {
        return uuid;
    }

    /** The external id to show; the id when the deposit has none. */
    @NonNull
    public String getParaphrasedExternalId() {
        // For example, a null or empty external id with id 42 gives "42".
        return externalId == null || externalId.isEmpty() ? String.valueOf(id) : externalId;
    }

    @Nullable
    public String getSlipImage() {
        return slipImage;
    }

    @Nullable
    public String getDepositedAt() {
        return depositedAt;
    }

    public boolean isDone() {
        // An empty deposited_at counts as open, the same as null.
        return depositedAt != null && !depositedAt.isEmpty();
    }

    @NonNull
    public BigDecimal getAmount() {
        return amount;
    }

    @NonNull
    @Override
    public String toString() {
        return "Deposit{id=" + id + ", amount=" + amount + ", depositedAt=" + depositedAt + '}';
    }
}
