package evlaria.driver.model.result

import android.os.Parcelable

import evlaria.account.LoginError
import evlaria.account.LoginEvent
import evlaria.account.LoginMerchant
import evlaria.account.oidc.OpenIdConnectLoginConfig
import evlaria.util.annotations.Mockable

import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

/**
 * Represents the result of providing login credentials to the sdk.
 *
 * @param error If [success] returns false, then this field provides the reason of login failure.
 * Otherwise, it will be null.
 * @param userMerchantList If [error] returns [Error.MULTIPLE_MERCHANTS], then
 * this field provides a list of merchants for the user to choose from.
 * Otherwise, it will be empty.
 * @param openIdConnectLoginConfig If [error] returns [Error.LOGIN_WITH_OIDC],
 * then this field provides the config details needed to allow login with OpenID Connect.
 * Otherwise, it will be null.
 * @param loginEvent If [error] returns [Error.LOGIN_EVENT],
 * then this field provides the scenarios that require further user login.
 * Otherwise, it will be null.
 */
@Mockable
@Parcelize
data class DriverLoginResult(
  val error: Error? = null,
  val userMerchantList: @RawValue List<LoginMerchant> = emptyList(),
  val openIdConnectLoginConfig: @RawValue OpenIdConnectLoginConfig? = null,
  val loginEvent: LoginEvent? = null
) : Parcelable {
  /**
   * Each secondary constructor sets exactly one payload field, matching the error it implies; the
   * other payloads stay empty or null.
   */
  constructor(userMerchantList: List<LoginMerchant>) : this(
    Error.MULTIPLE_MERCHANTS,
    userMerchantList,
    null,
    null
  )
  
  /**
   * Never yields MULTIPLE_MERCHANTS or LOGIN_EVENT, because from has no case producing them, so no
   * payload is needed.
   */
  constructor(loginError: LoginError) : this(
    Error.from(loginError),
    emptyList(),
    null,
    null
  )
  
  constructor(openIdConnectLoginConfig: OpenIdConnectLoginConfig) : this(
    Error.LOGIN_WITH_OIDC,
    emptyList(),
    openIdConnectLoginConfig,
    null
  )

  constructor(event: LoginEvent) : this(
    Error.LOGIN_EVENT,
    emptyList(),
    null,
    event
  )

  /**
   * Indicates if login was successful or not. If false, then look at [error] field.
   */
  val success: Boolean
    get() = error == null
  
  /**
   * A non-null value means the login failed. MULTIPLE_MERCHANTS, LOGIN_WITH_OIDC and LOGIN_EVENT
   * ask for another step rather than a final failure.
   */
  enum class Error {
    INVALID_RESPONSE,
    LOGIN_CANCELED,
    USER_LOCKED,
    NOT_A_DRIVER,
    LOGIN_WITH_OIDC,
    NETWORK_ERROR,
    TIMEOUT,
    INVALID_CREDENTIALS,
    REJECTED_BY_REMOTE,
    INVALID_REGION,
    MULTIPLE_MERCHANTS,
    LOGIN_EVENT,
    ;
    
    companion object {
      /**
       * The when is exhaustive with no else, so adding a LoginError value fails compilation until
       * it is mapped here. UNKNOWN maps to REJECTED_BY_REMOTE, and OPEN_ID_CONNECT maps to
       * LOGIN_WITH_OIDC.
       */
      fun from(loginError: LoginError) = when (loginError) {
        LoginError.CANCELED -> LOGIN_CANCELED
        LoginError.CONNECTIVITY -> NETWORK_ERROR
        LoginError.TIMEOUT -> TIMEOUT
        LoginError.INVALID_CREDENTIALS -> INVALID_CREDENTIALS
        LoginError.INVALID_REGION -> INVALID_REGION
        LoginError.INVALID_RESPONSE -> INVALID_RESPONSE
        LoginError.UNAUTHORIZED_AS_DRIVER -> NOT_A_DRIVER
        LoginError.LOCKED -> USER_LOCKED
        LoginError.UNKNOWN -> REJECTED_BY_REMOTE
        LoginError.OPEN_ID_CONNECT -> LOGIN_WITH_OIDC
      }
    }
  }
}
