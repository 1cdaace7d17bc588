package evlaria.content.infrastracture

/**
 * Whether a text is a phone number that can be dialled.
 */
interface PhoneNumberValidator {
    fun isValidPhoneNumber(phone: String?): Boolean
}
