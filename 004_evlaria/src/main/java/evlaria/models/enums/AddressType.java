package evlaria.models.enums;

import androidx.annotation.NonNull;

/**
 * The kind of place an address is; the server and the database hold its id.
 */
public enum AddressType {
    ADDRESS_TYPE_UNDEFINED(0),
    RESIDENTIAL(1),
    BUSINESS(2);

    private final int id;

    AddressType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @NonNull
    public static AddressType getAddressTypeById(int id) {
        for (AddressType type : values()) {
            if (type.id == id) return type;
        }
        return ADDRESS_TYPE_UNDEFINED;
    }
}
