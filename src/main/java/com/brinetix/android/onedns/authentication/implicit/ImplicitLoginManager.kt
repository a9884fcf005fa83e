/*
 * Runs a login against an authorization server: a GET to the authorization URL is sent without
 * following redirects, the authorization code is read from the redirect's Location header, and
 * that code is exchanged for tokens through TokenProvider. Each outcome (network failure, missing
 * code, token response with or without tokens) is reported once through the AuthenticationCallback
 * with a matching AuthenticationResult. refreshToken works on its own with a stored refresh token.
 * All calls are enqueued on OkHttp, so callbacks run on OkHttp's background threads, not the
 * caller's thread.
 */
package com.brinetix.android.onedns.authentication.implicit

import android.content.Context
import android.net.Uri

import com.brinetix.android.onedns.authentication.core.AuthenticationCallback
import com.brinetix.android.onedns.authentication.core.enums.AuthenticationMethod
import com.brinetix.android.onedns.authentication.core.enums.AuthenticationResult
import com.brinetix.android.onedns.authentication.core.models.AuthenticationConfiguration
import com.brinetix.android.onedns.authentication.core.models.ImplicitAuthenticationConfiguration
import com.brinetix.android.onedns.authentication.core.models.UserAuthenticationValues
import com.brinetix.android.onedns.authentication.providers.TokenProvider
import com.brinetix.android.onedns.authentication.security.okHTTPCTClient
import com.brinetix.android.onedns.authentication.utils.AuthorizationUrlBuilder

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Holds the authentication configuration and one HTTP client, shared by the login, token and
 * refresh requests.
 */
class ImplicitLoginManager(
  private val authConfig: AuthenticationConfiguration,
  val mContext: Context
)
{
  /**
   * The client is built once here. login makes a no-redirect variant with newBuilder, which keeps
   * this client's connection pool and dispatcher.
   */
  private val okHttpClient: OkHttpClient = okHTTPCTClient(mContext)

  /**
   * A missing implicitConfiguration throws here, synchronously, before any request is sent. Every
   * later failure goes to the callback instead.
   */
  fun login(authenticationCallback: AuthenticationCallback, )
  {
    val implicitConfiguration: ImplicitAuthenticationConfiguration = authConfig.implicitConfiguration
        ?: throw IllegalStateException("ImplicitConfiguration is null")
    val authorizationUrl =
        AuthorizationUrlBuilder.buildImplicitAuthorizationUrl(implicitConfiguration)
    val request = Request.Builder().url(authorizationUrl).build()
    // Redirects are not followed so the authorization code can be read from the Location header
    val clientNoRedirects = okHttpClient.newBuilder().followRedirects(false)
        .followSslRedirects(false).build()
    clientNoRedirects.newCall(request)
        .enqueue(object : Callback
        {
          // No HTTP response exists on this path, so the status code is reported as 0.
          override fun onFailure(call: Call, e: IOException)
          {
            authenticationCallback(
              UserAuthenticationValues.createFailureResponse(
                statusCode = 0,
                exception = "Authorization code call failed on implicit flow with exception: ${e.localizedMessage}",
                authenticationResult = AuthenticationResult.FailureAuthorizationCode
              ),
              AuthenticationResult.FailureAuthorizationCode
            )
          }

          override fun onResponse(call: Call, response: Response)
          {
            // Location is normally present only on a redirect response. With redirects off, a 200
            // page leaves it null and the flow ends in the failure branch.
            val location = response.header("Location")
            val authCode =
                if (!location.isNullOrEmpty() && location.startsWith(implicitConfiguration.redirectUrlString))
                {
                  val uri = Uri.parse(location)
                  uri.getQueryParameter("code")
                }
                else
                {
                  null
                }
            if (!authCode.isNullOrEmpty())
            {
              // The response is closed before the token call, because its body is never read on
              // this path.
              response.close()
              fetchToken(authenticationCallback, authCode)
            }
            else
            {
              // An empty or missing code reports the HTTP status and the response body text, so
              // the server's reply can be inspected.
              authenticationCallback(
                UserAuthenticationValues.createFailureResponse(
                  statusCode = response.code,
                  exception = "Failed to retrieve authorization code on implicit authentication flow with response: ${response.body?.string()}",
                  authenticationResult = AuthenticationResult.FailureAuthorizationCode
                ),
                AuthenticationResult.FailureAuthorizationCode
              )
            }
          }
        })
  }

  /**
   * This can also be called directly with a code obtained elsewhere. It reads
   * implicitConfiguration with !!, so a null configuration throws here instead of reaching the
   * callback. It uses the shared client, which follows redirects.
   */
  fun fetchToken(authenticationCallback: AuthenticationCallback, authorizationCode: String)
  {
    // A new TokenProvider is created per call. It is kept in a local so the response callback can
    // parse the reply with the same instance.
    val tokenProvider = TokenProvider(okHttpClient = okHttpClient, authConfig = authConfig)
    tokenProvider.fetchToken(
        authenticationMethod = AuthenticationMethod.IMPLICIT,
        authorizationCode = authorizationCode,
        url = authConfig.implicitConfiguration!!.authBaseUrlString,
        redirectUrl = authConfig.implicitConfiguration!!.redirectUrlString
      )
        .enqueue(object : Callback
        {
          // Transport failure of the token exchange. statusCode 0 marks that no HTTP response
          // arrived.
          override fun onFailure(call: Call, e: IOException)
          {
            authenticationCallback(
              UserAuthenticationValues.createFailureResponse(
                statusCode = 0,
                exception = "AccessToken call failed on implicit flow with exception: ${e.localizedMessage}",
                authenticationResult = AuthenticationResult.FailureAccessToken
              ),
              AuthenticationResult.FailureAccessToken
            )
          }

          override fun onResponse(call: Call, response: Response)
          {
            // The response is parsed before success is decided. authenticationValues is computed
            // either way but is passed on only in the success branch.
            var tokenResponse = tokenProvider.getTokenResponseFromResponse(response)
            var authenticationValues = tokenResponse.toAuthenticationValues(true)

            // Success depends on whether tokens were parsed, not on the HTTP status, so a 2xx
            // reply without tokens is still reported as FailureAccessToken.
            if (tokenResponse.hasTokens())
            {
              authenticationCallback.invoke(
                UserAuthenticationValues(
                  statusCode = response.code,
                  responseMessage = "Access token is OK! Response Headers: ${tokenResponse.headersResponse}. Response Body: ${tokenResponse.bodyResponse}.",
                  response = authenticationValues,
                  authenticationResult = AuthenticationResult.Authenticated
                ),
                AuthenticationResult.Authenticated
              )
            }
            else
            {
              authenticationCallback.invoke(
                UserAuthenticationValues.createFailureResponse(
                  statusCode = response.code,
                  exception = "Failed fetching access token on implicit flow" +
                      "Response Headers: ${tokenResponse.headersResponse}" +
                      "Response Body: ${tokenResponse.bodyResponse}",
                  authenticationResult = AuthenticationResult.FailureAccessToken
                ),
                AuthenticationResult.FailureAccessToken
              )
            }
          }
        })
  }

  /**
   * This follows the same steps as fetchToken, with the refresh token in place of the
   * authorization code. Failures are tagged FailureRefreshToken, and it also throws if
   * implicitConfiguration is null.
   */
  fun refreshToken(
    refreshToken: String,
    authenticationCallback: AuthenticationCallback
  )
  {
    val tokenProvider = TokenProvider(okHttpClient = okHttpClient, authConfig = authConfig)
    tokenProvider.refreshToken(
        authenticationMethod = AuthenticationMethod.IMPLICIT,
        refreshToken = refreshToken,
        url = authConfig.implicitConfiguration!!.authBaseUrlString,
        redirectUrl = authConfig.implicitConfiguration!!.redirectUrlString
      )
        .enqueue(object : Callback
        {
          // Transport failure of the refresh request, reported with status code 0.
          override fun onFailure(call: Call, e: IOException)
          {
            authenticationCallback(
              UserAuthenticationValues.createFailureResponse(
                statusCode = 0,
                exception = "RefreshToken call failed on implicit flow with exception: ${e.localizedMessage}",
                authenticationResult = AuthenticationResult.FailureRefreshToken
              ),
              AuthenticationResult.FailureRefreshToken
            )
          }

          override fun onResponse(call: Call, response: Response)
          {
            var tokenResponse = tokenProvider.getTokenResponseFromResponse(response)
            var authenticationValues = tokenResponse.toAuthenticationValues(true)

            // As with fetchToken, the presence of tokens, not the status code, selects
            // Authenticated or FailureRefreshToken.
            if (tokenResponse.hasTokens())
            {
              authenticationCallback.invoke(
                UserAuthenticationValues(
                  statusCode = response.code,
                  responseMessage = "Implicit refresh token is OK! Response Headers: ${tokenResponse.headersResponse}. Response Body: ${tokenResponse.bodyResponse}",
                  response = authenticationValues,
                  authenticationResult = AuthenticationResult.Authenticated
                ),
                AuthenticationResult.Authenticated
              )
            }
            else
            {
              authenticationCallback.invoke(
                UserAuthenticationValues.createFailureResponse(
                  statusCode = response.code,
                  exception = "Failed refreshing Token on implicit flow." +
                      "Response Headers: ${tokenResponse.headersResponse}" +
                      "Response Body: ${tokenResponse.bodyResponse}",
                  authenticationResult = AuthenticationResult.FailureRefreshToken
                ),
                AuthenticationResult.FailureRefreshToken
              )
            }
          }
        })
  }

  companion object
  {
    // The one shared manager. It is null until the first getInstance call.
    private var instance: ImplicitLoginManager? = null

    // Synchronization stops two threads from each creating a manager on the first call. After
    // that, the arguments are ignored and the instance built with the first configuration and
    // context is returned.
    @Synchronized
    fun getInstance(
      authConfig: AuthenticationConfiguration,
      context: Context
    ): ImplicitLoginManager
    {
      return instance ?: ImplicitLoginManager(authConfig, context).also {
        instance = it
      }
    }
  }
}
