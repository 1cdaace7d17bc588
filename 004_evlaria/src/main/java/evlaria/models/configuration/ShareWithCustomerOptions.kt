package evlaria.models.configuration

/**
 * Whether what the driver records for an action may be shared with the customer.
 */
enum class ShareWithCustomerOptions(val code: Int) {
    NO(0),
    YES(1),
    ASK_DRIVER(2);

    companion object {
        /** NO for a missing or unknown code. */
        @JvmStatic
        fun fromCode(code: Int?): ShareWithCustomerOptions = values().firstOrNull { it.code == code } ?: NO
    }
}
