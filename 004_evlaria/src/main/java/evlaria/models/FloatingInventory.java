package evlaria.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;

/**
 * An item the driver carries that belongs to no task, known by its serial.
 */
@Keep
public interface FloatingInventory {
    long getId();

    @NonNull
    String getSerial();

    int getQuantity();

    @Nullable
    String getInventoryId();

    @Nullable
    String getSku();

    @Nullable
    String getExternalId();

    @NonNull
    String getName();

    @Nullable
    String getImageUrl();

    @NonNull
    BigDecimal getPrice();

    float getWidth();

    float getHeight();

    float getLength();

    float getWeight();
}
