/*
 * Result of a phone verification code request; Error.from maps the account layer's request error
 * onto this Error, with null meaning success.
 */
package evlaria.driver.model.result

import android.os.Parcelable

import androidx.annotation.Keep

import evlaria.account.PhoneVerificationCodeRequest

import kotlinx.parcelize.Parcelize

@Parcelize
data class PhoneVerificationRequestResult(
        val error: Error? = null
) : Parcelable {
    val success get() = error == null

    @Keep
    enum class Error {
        INVALID_PHONE,
        NETWORK_ERROR;

        companion object {
            fun from(result: PhoneVerificationCodeRequest): Error? {
                // This when has no else branch, so adding a value to the source enum breaks
                // compilation here until that value is mapped.
                return when (result.error) {
                    null -> null
                    PhoneVerificationCodeRequest.Error.INVALID_PHONE_NUMBER -> INVALID_PHONE
                    PhoneVerificationCodeRequest.Error.NETWORK_ERROR -> NETWORK_ERROR
                }
            }
        }
    }
}
