package evlaria.models.enums;

import androidx.annotation.NonNull;

/**
 * How the customer pays for a task, as the server's numeric "payment_method" gives it.
 */
public enum PaymentMethod {
    UNKNOWN(0),
    CASH(1),
    CREDIT_CARD(2),
    PREPAID(3);

    private final int id;

    PaymentMethod(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @NonNull
    public static PaymentMethod from(int id) {
        for (PaymentMethod method : values()) {
            if (method.id == id) return method;
        }
        return UNKNOWN;
    }
}
