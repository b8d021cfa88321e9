/*
 * Wraps the account-security HTTP endpoints under the SDK base URL in one stateless object. Each
 * public method builds a map of named request fields and fills the recipient- and
 * credential-dependent fields through the private extension helpers. It then hands the map to
 * HttpClient.request with the endpoint path and the class the response is parsed into. Bind
 * endpoints carry the caller's access token, but the swap OTP endpoints carry only the app id and
 * recipient data. Nothing is kept between calls, so verifier and identity tokens arrive as
 * arguments, and any failure surfaces as ApiException.
 */
package app.accountsecurity

import com.zalsabex.sdk.SdkConfig
import com.zalsabex.sdk.networking.model.CommonResponse
import exceptions.ApiException
import models.Credential
import models.Recipient
import networking.HttpClient
import networking.HttpMethods
import responses.BindInfoResponse
import responses.ExchangeSessionResponse
import responses.SwapVerifyOtpResponse
import responses.VerifyIdentityResponse
import responses.VerifyOtpResponse
import utils.LocaleFormatter
import java.util.Locale

/**
 * This object has no fields. Every request reads SdkConfig.baseUrl() at the moment it is built,
 * instead of using a URL stored at startup.
 */
object AccountSecurityApi {

  // Each helper yields the request value for its field, or null when the recipient
  // or credential is of another kind.
  private fun Recipient.toGatewayParam(): String? =
      if (this is Recipient.WhatsAppRecipient) "whatsapp" else null

  /**
   * A WhatsApp recipient reports its value as mobile_no, and toGatewayParam adds gateway
   * "whatsapp". A plain mobile recipient sends the same number field with gateway null, so the
   * gateway field is what tells the two apart.
   */
  private fun Recipient.toMobileNoParam(): String? = when (this) {
    is Recipient.MobileRecipient, is Recipient.WhatsAppRecipient -> this.value
    else -> null
  }

  private fun Recipient.toEmailParam(): String? =
      when (this) {
        is Recipient.EmailRecipient -> this.value
        else -> null
      }

  /**
   * The two credential helpers each match a different subtype, so for any one credential at most
   * one of otp and secondary_password is non-null.
   */
  private fun Credential.toOtpParam(): String? = when (this) {
    is Credential.OtpCredential -> this.value
    else -> null
  }

  private fun Credential.toSecondaryPasswordParam(): String? =
      when (this) {
        is Credential.SecondaryPasswordCredential -> this.value
        else -> null
      }

  @Throws(ApiException::class)
  fun cancelBindRequest(appId: String, accessToken: String): CommonResponse {
    // Only the app id and access token are sent, so cancelling needs no recipient or verification
    // token.
    val params = mapOf(
        "app_id" to appId,
        "access_token" to accessToken
    )
    return HttpClient.request(
        HttpMethods.Method.POST,
        "${SdkConfig.baseUrl()}/game/account_security/bind:cancel_request",
        params,
        CommonResponse::class.java,
        false,
        true
    )
  }

  @Throws(ApiException::class)
  fun createBindRequest(
      appId: String,
      accessToken: String,
      recipient: Recipient,
      verifierToken: String,
      secondaryPassword: String): CommonResponse {
    // The mobile_no and email fields both come from the same recipient, so at most one of them is
    // non-null. For example, an EmailRecipient gives email = its value and mobile_no = null.
    // Unlike the send and verify calls, no gateway field is added here.
    val params = mapOf(
        "app_id" to appId,
        "access_token" to accessToken,
        "verifier_token" to verifierToken,
        "secondary_password" to secondaryPassword,
        "mobile_no" to recipient.toMobileNoParam(),
        "email" to recipient.toEmailParam()
    )
    return HttpClient.request(
        HttpMethods.Method.POST,
        "${SdkConfig.baseUrl()}/game/account_security/bind:create_bind_request",
        params,
        CommonResponse::class.java,
        false,
        true
    )
  }

  @Throws(ApiException::class)
  fun createRebindRequest(
      appId: String,
      accessToken: String,
      identityToken: String,
      verifierToken: String,
      recipient: Recipient): CommonResponse {
    // Rebinding sends an identity token alongside the verifier token, where createBindRequest
    // sends a secondary password instead.
    val params = mapOf(
        "app_id" to appId,
        "access_token" to accessToken,
        "identity_token" to identityToken,
        "verifier_token" to verifierToken,
        "mobile_no" to recipient.toMobileNoParam(),
        "email" to recipient.toEmailParam()
    )
    return HttpClient.request(
        HttpMethods.Method.POST,
        "${SdkConfig.baseUrl()}/game/account_security/bind:create_rebind_request",
        params,
        CommonResponse::class.java,
        false,
        true
    )
  }

  @Throws(ApiException::class)
  fun createUnbindRequest(
      appId: String,
      accessToken: String,
      identityToken: String
  ): CommonResponse {
    // Unbinding carries no recipient, only the identity token together with the usual app id and
    // access token.
    val params = mapOf(
        "app_id" to appId,
        "access_token" to accessToken,
        "identity_token" to identityToken
    )
    return HttpClient.request(
        HttpMethods.Method.POST,
        "${SdkConfig.baseUrl()}/game/account_security/bind:create_unbind_request",
        params,
        CommonResponse::class.java,
        false,
        true
    )
  }

  @Throws(ApiException::class)
  fun exchangeSession(openId: String, accessToken: String, appId: String)
      : ExchangeSessionResponse {
    // This is the only call in the object that sends open_id.
    val params = mapOf(
        "app_id" to appId,
        "open_id" to openId,
        "access_token" to accessToken
    )
    return HttpClient.request(
        HttpMethods.Method.POST,
        "${SdkConfig.baseUrl()}/game/account_security/swap:exchange_session",
        params,
        ExchangeSessionResponse::class.java,
        false,
        true
    )
  }

  @Throws(ApiException::class)
  fun getBindInfo(appId: String, accessToken: String): BindInfoResponse {
    val params = mapOf(
        "app_id" to appId,
        "access_token" to accessToken
    )
    // This is the only GET in the object; the parameters are passed to HttpClient.request in the
    // same way as for the POST calls.
    return HttpClient.request(
        HttpMethods.Method.GET,
        "${SdkConfig.baseUrl()}/game/account_security/bind:get_bind_info",
        params,
        BindInfoResponse::class.java,
        false,
        true
    )
  }

  @Throws(ApiException::class)
  fun sendBindOtp(
      appId: String,
      region: String?,
      accessToken: String,
      locale: Locale,
      recipient: Recipient
  ): CommonResponse {
    // The region is upper-cased with the default locale, so "sg" becomes "SG", and a null region
    // stays null. The locale is sent in the form LocaleFormatter.format produces.
    val params = mapOf(
        "app_id" to appId,
        "access_token" to accessToken,
        "mobile_no" to recipient.toMobileNoParam(),
        "email" to recipient.toEmailParam(),
        "region" to region?.uppercase(Locale.getDefault()),
        "gateway" to recipient.toGatewayParam(),
        "locale" to LocaleFormatter.format(locale)
    )
    // Both send-OTP calls pass true as the fifth argument to HttpClient.request, where every other
    // call in this object passes false.
    return HttpClient.request(
        HttpMethods.Method.POST,
        "${SdkConfig.baseUrl()}/game/account_security/bind:send_otp",
        params,
        CommonResponse::class.java,
        true,
        true
    )
  }

  @Throws(ApiException::class)
  fun sendSwapOtp(
      appId: String,
      region: String?,
      locale: Locale,
      recipient: Recipient
  ): CommonResponse {
    // Unlike sendBindOtp, this call sends no access token, only the app id, region, locale and
    // recipient fields.
    val params = mapOf(
        "app_id" to appId,
        "region" to region?.uppercase(Locale.getDefault()),
        "mobile_no" to recipient.toMobileNoParam(),
        "email" to recipient.toEmailParam(),
        "locale" to LocaleFormatter.format(locale),
        "gateway" to recipient.toGatewayParam()
    )
    return HttpClient.request(
        HttpMethods.Method.POST,
        "${SdkConfig.baseUrl()}/game/account_security/swap:send_otp",
        params,
        CommonResponse::class.java,
        true,
        true
    )
  }

  @Throws(ApiException::class)
  fun verifyBindOtp(
      appId: String,
      accessToken: String,
      otp: String,
      recipient: Recipient
  ): VerifyOtpResponse {
    // Here the OTP comes in as a plain string, whereas verifyIdentity takes it from a Credential.
    val params = mapOf(
        "app_id" to appId,
        "access_token" to accessToken,
        "otp" to otp,
        "mobile_no" to recipient.toMobileNoParam(),
        "email" to recipient.toEmailParam(),
        "gateway" to recipient.toGatewayParam()
    )
    return HttpClient.request(
        HttpMethods.Method.POST,
        "${SdkConfig.baseUrl()}/game/account_security/bind:verify_otp",
        params,
        VerifyOtpResponse::class.java,
        false,
        true
    )
  }

  @Throws(ApiException::class)
  fun verifyIdentity(
      appId: String,
      accessToken: String,
      credential: Credential,
      recipient: Recipient?
  ): VerifyIdentityResponse {
    // The recipient may be null, in which case mobile_no, email and gateway are all null and only
    // the credential fields identify the check.
    val params = mapOf(
        "app_id" to appId,
        "access_token" to accessToken,
        "otp" to credential.toOtpParam(),
        "secondary_password" to credential.toSecondaryPasswordParam(),
        "mobile_no" to recipient?.toMobileNoParam(),
        "email" to recipient?.toEmailParam(),
        "gateway" to recipient?.toGatewayParam()
    )
    return HttpClient.request(
        HttpMethods.Method.POST,
        "${SdkConfig.baseUrl()}/game/account_security/bind:verify_identity",
        params,
        VerifyIdentityResponse::class.java,
        false,
        true
    )
  }

  @Throws(ApiException::class)
  fun verifySwapOtp(
      appId: String,
      otp: String,
      recipient: Recipient
  ): SwapVerifyOtpResponse {
    // As with sendSwapOtp, there is no access token. The result is parsed as SwapVerifyOtpResponse
    // rather than the VerifyOtpResponse used by verifyBindOtp.
    val params = mapOf(
        "otp" to otp,
        "mobile_no" to recipient.toMobileNoParam(),
        "email" to recipient.toEmailParam(),
        "gateway" to recipient.toGatewayParam(),
        "app_id" to appId
    )
    return HttpClient.request(
        HttpMethods.Method.POST,
        "${SdkConfig.baseUrl()}/game/account_security/swap:verify_otp",
        params,
        SwapVerifyOtpResponse::class.java,
        false,
        true
    )
  }
}
