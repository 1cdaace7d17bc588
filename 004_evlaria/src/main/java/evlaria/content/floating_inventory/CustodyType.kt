/*
 * Maps integer custody codes to enum constants, falling back to UNKNOWN.
 */
package evlaria.content.floating_inventory

enum class CustodyType(val value: Int) {
    UNKNOWN(0),
    DRIVER(2),
    CUSTOMER(3);

    companion object {
        /**
         * Takes an Int, so it does not clash with the enum's generated valueOf(String); for
         * example, code 1 matches no constant and returns UNKNOWN.
         */
        fun valueOf(value: Int): CustodyType {
            return values().find { it.value == value } ?: UNKNOWN
        }
    }
}
