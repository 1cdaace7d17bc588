/*
 * Carries the outcome of a password reset request as a parcelable value; a null error means
 * success, and Error.from converts a callback's error into this enum.
 */
package evlaria.driver.model.result

import android.os.Parcelable
import androidx.annotation.Keep
import evlaria.account.ResetPasswordRequestCallback
import kotlinx.parcelize.Parcelize

/**
 * Reset password request result
 */
@Parcelize
data class ResetPasswordRequestResult(
    val error: Error? = null
) : Parcelable {
    val success get() = error == null

    @Keep
    enum class Error {
        INVALID_EMAIL,
        NETWORK_ERROR;

        companion object {
            @Suppress("ComplexMethod")
            fun from(result: ResetPasswordRequestCallback): Error? = when (result.error) {
                // A callback with no error maps to null, so success stays true.
                null -> null
                ResetPasswordRequestCallback.Error.INVALID_EMAIL -> INVALID_EMAIL
                ResetPasswordRequestCallback.Error.NETWORK_ERROR -> NETWORK_ERROR
            }
        }
    }
}
