/*
 * Runs an authorization-code login and refresh for the explicit configuration of an
 * AuthenticationConfiguration, and reports every outcome as a UserAuthenticationValues plus an
 * AuthenticationResult. In the fragment path, initExplicitAuthentication builds the authorization
 * URL and shows it in a LoginFragment. When the fragment reports a non-blank code, fetchToken
 * exchanges it for tokens through TokenProvider over one shared OkHttp client. In the activity
 * path, login stores its callback in a field, and the matching onActivityResult reads serialized
 * values from the result Intent and then clears that field. refreshToken reuses the TokenProvider
 * with a refresh token, and the companion object keeps a single shared instance.
 */
package com.brinetix.android.onedns.authentication.explicit

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentManager
import com.brinetix.android.onedns.authentication.core.AuthenticationCallback
import com.brinetix.android.onedns.authentication.core.enums.AuthenticationMethod
import com.brinetix.android.onedns.authentication.core.enums.AuthenticationResult
import com.brinetix.android.onedns.authentication.core.models.AuthenticationConfiguration
import com.brinetix.android.onedns.authentication.core.models.UserAuthenticationValues
import com.brinetix.android.onedns.authentication.providers.TokenProvider
import com.brinetix.android.onedns.authentication.security.okHTTPCTClient
import com.brinetix.android.onedns.authentication.utils.AuthorizationUrlBuilder
import com.brinetix.android.onedns.authentication.views.AuthenticationFragmentResult
import com.brinetix.android.onedns.authentication.views.LoginFragment
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * authConfig may be null; initExplicitAuthentication and refreshToken check it before use, and
 * fetchToken is reached only after initExplicitAuthentication has found a non-null explicit
 * configuration.
 */
class ExplicitLoginManager(
    private val authConfig: AuthenticationConfiguration?, val mContext: Context
) {

    companion object {
        /**
         * Tags the activity started by login; onActivityResult ignores any other request code and
         * keeps the stored callback for a later matching result.
         */
        const val REQUEST_CODE = 33667
        /**
         * Compared against resultCode in onActivityResult, where every branch, including unknown
         * codes, reads the outcome from the Intent rather than from the code itself.
         */
        const val RESULT_FAILED = 0
        const val RESULT_SUCCESS = 1
        const val RESULT_CLOSED = 2
        /**
         * Extras key under which the result Intent carries a Serializable
         * UserAuthenticationValues.
         */
        const val USER_AUTHENTICATION_VALUES = "UserAuthenticationValues"

        /**
         * Holds the single manager returned by getInstance; it is created on the first call and
         * never replaced.
         */
        private var instance: ExplicitLoginManager? = null

        /**
         * Synchronized on the companion so that concurrent first calls create only one manager;
         * the authConfig and context of every later call are ignored.
         */
        @Synchronized
        fun getInstance(
            authConfig: AuthenticationConfiguration?,
            context: Context
        ): ExplicitLoginManager? {
            if (instance == null) {
                instance = ExplicitLoginManager(authConfig, context)
            }
            return instance
        }
    }

    /**
     * Built once per manager from the context and shared by both the code-for-token exchange and
     * the refresh.
     */
    private val okHttpClient = okHTTPCTClient(mContext)
    /**
     * Holds the login callback between login and the matching onActivityResult; invokeCallback
     * clears it after one delivery.
     */
    private var callback: AuthenticationCallback? = null


    /**
     * Initializes the login process for explicit flow authentication.
     */
    fun login(
        activity: Activity?,
        intent: Intent,
        authenticationCallback: AuthenticationCallback
    ) {
        // The callback is stored even when activity is null, so no activity starts but a later
        // matching result would still reach it; a second login replaces the first callback.
        callback = authenticationCallback
        activity?.startActivityForResult(intent, REQUEST_CODE)
    }
    /**
     * Initializes the explicit authentication process.
     *
     * @param fragmentManager  FragmentManager to manage fragments.
     * @param container Container ID to add the fragment.
     * @param loginActivityCallback Callback invoked with the authentication result.
     */
    fun initExplicitAuthentication(
        fragmentManager: FragmentManager?,
        container: Int?,
        loginActivityCallback: (UserAuthenticationValues, AuthenticationResult) -> Unit
    ) {
        // Get the explicit configuration from the auth configuration
        val explicitConfiguration = authConfig?.explicitConfiguration

        // If authentication configuration is null, return an error response
        if (explicitConfiguration == null) {
            // A missing explicit configuration is reported as an access-token failure with code 0,
            // since no HTTP call was made.
            val result = AuthenticationResult.FailureAccessToken
            loginActivityCallback.invoke(
                UserAuthenticationValues.createFailureResponse(
                    0,
                    "Authentication configuration is null",
                    result
                ), result
            )
            // Returning here means no fragment is created or added.
            return
        }

        // Build the authorization URL and redirect URL
        val authorizationUrl =
            AuthorizationUrlBuilder.buildExplicitAuthorizationUrl(explicitConfiguration)
        // The same redirect string is sent again with the token request in fetchToken.
        val redirectUrl = explicitConfiguration.redirectUrlString

        // Get an instance of LoginFragment using the built URLs
        val loginFragment = LoginFragment.getInstance(
            authorizationUrl,
            redirectUrl
        ) { code, message, authenticationFragmentResult ->
            // Handle the result from the login fragment
            when (authenticationFragmentResult) {
                is AuthenticationFragmentResult.Success -> {
                    // A Success carrying a blank code is reported as FailureAuthorizationCode,
                    // using the fragment's code and message.
                    if (authenticationFragmentResult.authorizationCode.isNotBlank()) {
                        // Fetch token if authorization code is not blank
                        fetchToken(
                            authenticationFragmentResult.authorizationCode, loginActivityCallback
                        )
                    } else {
                        val result = AuthenticationResult.FailureAuthorizationCode
                        loginActivityCallback.invoke(
                            UserAuthenticationValues.createFailureResponse(
                                code,
                                message,
                                result
                            ), result
                        )
                    }
                }

                is AuthenticationFragmentResult.Error -> {
                    // The description selects the result: a description equal to the enum name,
                    // for example "Itsme", maps to AuthenticationResult.Itsme, while null or any
                    // other text falls through to FailureAuthorizationCode.
                    val description = authenticationFragmentResult.description
                    // Handle Itsme error specifically
                    if (description != null && description == AuthenticationResult.Itsme.name) {
                        val result = AuthenticationResult.Itsme
                        loginActivityCallback.invoke(
                            UserAuthenticationValues.createFailureResponse(
                                code, message, result
                            ), result
                        )
                        // Leaves only the fragment's result lambda, so the generic failure below
                        // is not also sent.
                        return@getInstance
                    }
                    val result = AuthenticationResult.FailureAuthorizationCode
                    loginActivityCallback.invoke(
                        UserAuthenticationValues.createFailureResponse(
                            code, message, result
                        ), result
                    )
                }

                is AuthenticationFragmentResult.TimeOut -> {
                    // A timeout is reported with the same result as a rejected code; only the
                    // fragment's code and message tell the two apart.
                    val result = AuthenticationResult.FailureAuthorizationCode
                    loginActivityCallback.invoke(
                        UserAuthenticationValues.createFailureResponse(
                            code, message, result
                        ), result
                    )
                }

                else -> {
                    // Any other fragment result is reported as FailureAuthorizationCode, so the
                    // lambda sends exactly one callback for every result it receives.
                    val result = AuthenticationResult.FailureAuthorizationCode
                    loginActivityCallback.invoke(
                        UserAuthenticationValues.createFailureResponse(
                            code, message, result
                        ), result
                    )
                }
            }
        }

        // Add the login fragment to the provided container if fragmentManager and container are not null
        fragmentManager?.let { fm ->
            container?.let { cont ->
                fm.beginTransaction().add(cont, loginFragment).commit()
            }
        }
    }

    /**
     * Fetches the authentication token using the provided authorization code.
     *
     * @param authorizationCode The authorization code to fetch the token.
     * @param loginActivityCallback Callback invoked with the authentication result.
     */
    private fun fetchToken(
        authorizationCode: String,
        loginActivityCallback: (UserAuthenticationValues, AuthenticationResult) -> Unit
    ) {
        // Create a TokenProvider using the OkHttpClient and AuthConfig
        val tokenProvider = TokenProvider(okHttpClient, authConfig!!)
        // enqueue runs the request asynchronously, and OkHttp calls onFailure or onResponse on its
        // own thread, so loginActivityCallback is not invoked on the main thread.
        tokenProvider.fetchToken(
            AuthenticationMethod.EXPLICIT,
            authorizationCode,
            url = authConfig.explicitConfiguration!!.authBaseUrlString,
            redirectUrl = authConfig.explicitConfiguration!!.redirectUrlString
        ).enqueue(object : Callback {
            // Reached when no HTTP response arrived; code 0 marks that, and the exception text
            // becomes the message.
            override fun onFailure(call: Call, e: IOException) {
                // Handle failure to fetch the token
                val errorMessage =
                    "AccessToken call failed on explicit flow with exception: " + e.localizedMessage
                val failureAccessToken = AuthenticationResult.FailureAccessToken
                loginActivityCallback.invoke(
                    UserAuthenticationValues.createFailureResponse(
                        0, errorMessage, failureAccessToken
                    ), failureAccessToken
                )
            }

            // An HTTP response of any status reaches this method.
            override fun onResponse(call: Call, response: Response) {
                // Process the token response
                val tokenResponse = tokenProvider.getTokenResponseFromResponse(response)
                // Computed before the check but used only in the success branch.
                val authenticationValues = tokenResponse.toAuthenticationValues(false)

                // Success depends on hasTokens, not on the HTTP status: for example, a 200 reply
                // without tokens goes to the failure branch with code 200. A non-2xx reply that
                // still yields tokens would be reported as Authenticated.
                if (tokenResponse.hasTokens()) {
                    // Token fetched successfully
                    val message =
                        "Access token is OK! Response Headers: ${tokenResponse.headersResponse}. Response Body: ${tokenResponse.bodyResponse}"
                    // The message carries the raw response headers and body alongside the parsed
                    // values.
                    val authenticated = AuthenticationResult.Authenticated
                    loginActivityCallback.invoke(
                        UserAuthenticationValues(
                            response.code, message, authenticationValues, authenticated
                        ), authenticated
                    )
                } else {
                    // Token fetch failed
                    val message =
                        "Failed fetching access token on explicit flow.Response Headers: ${tokenResponse.headersResponse}" + "Response Body: ${tokenResponse.bodyResponse}"
                    // The failure keeps response.code, so callers can tell an HTTP rejection apart
                    // from the code-0 network failure.
                    val failureAccessToken = AuthenticationResult.FailureAccessToken
                    loginActivityCallback.invoke(
                        UserAuthenticationValues.createFailureResponse(
                            response.code, message, failureAccessToken
                        ), failureAccessToken

                    )
                }
            }
        })
    }


    /**
     * Refreshes the authentication token using the provided refresh token.
     *
     * @param refreshToken The refresh token to use for refreshing the token.
     * @param authenticationCallback Callback invoked with the authentication result.
     */
    fun refreshToken(refreshToken: String, authenticationCallback: AuthenticationCallback) {
        // If authConfig is null, invoke the callback with a failure response
        if (authConfig == null) {
            // Only authConfig itself is checked here; refresh failures are reported as
            // FailureRefreshToken, whereas fetchToken reports FailureAccessToken.
            val result = AuthenticationResult.FailureRefreshToken
            authenticationCallback.invoke(
                UserAuthenticationValues.createFailureResponse(
                    0,
                    "Tried to refresh Token but authentication configuration is null",
                    result
                ), result
            )
            // Returning here means no TokenProvider is built and no request is sent.
            return
        }

        // Create a TokenProvider using the OkHttpClient and AuthConfig
        val tokenProvider = TokenProvider(okHttpClient, authConfig)
        // Uses the same base and redirect URLs as the code exchange, with the refresh token in
        // place of an authorization code.
        tokenProvider.refreshToken(
            AuthenticationMethod.EXPLICIT,
            refreshToken,
            url = authConfig.explicitConfiguration!!.authBaseUrlString,
            redirectUrl = authConfig.explicitConfiguration!!.redirectUrlString
        ).enqueue(object : Callback {
            // Code 0 marks a transport failure with no HTTP response.
            override fun onFailure(call: Call, e: IOException) {
                // Handle failure to refresh the token
                val message =
                    "RefreshToken call failed on explicit flow with exception: " + e.localizedMessage
                val failureRefreshToken = AuthenticationResult.FailureRefreshToken
                authenticationCallback.invoke(
                    UserAuthenticationValues.createFailureResponse(
                        0, message, failureRefreshToken
                    ), failureRefreshToken
                )
            }

            // Mirrors fetchToken's onResponse, except that the failure branch uses
            // FailureRefreshToken.
            override fun onResponse(call: Call, response: Response) {
                // Process the token response
                val tokenResponse = tokenProvider.getTokenResponseFromResponse(response)
                val authenticationValues = tokenResponse.toAuthenticationValues(false)

                // Decided by the presence of tokens, not by response.code.
                if (tokenResponse.hasTokens()) {
                    // Token refresh successful
                    val message =
                        "Explicit refresh token is OK! Response Headers: ${tokenResponse.headersResponse}. Response Body: ${tokenResponse.bodyResponse}"
                    val authenticated = AuthenticationResult.Authenticated
                    authenticationCallback.invoke(
                        UserAuthenticationValues(
                        response.code, message, authenticationValues, authenticated
                    ), authenticated
                    )
                } else {
                    // Token refresh failed
                    val message =
                        "Failed refreshing Token on explicit flow. Response Headers: ${tokenResponse.headersResponse}. Response Body: ${tokenResponse.bodyResponse}"
                    // The failure keeps the HTTP status so callers can tell it apart from the
                    // code-0 transport failure.
                    val failureRefreshToken = AuthenticationResult.FailureRefreshToken

                    authenticationCallback.invoke(
                        UserAuthenticationValues.createFailureResponse(
                        response.code, message, failureRefreshToken
                    ), failureRefreshToken
                    )
                }
            }
        })
    }

    /**
     * Extracts UserAuthenticationValues from the given Intent.
     *
     * @param data The Intent containing auth result.
     * @return the UserAuthenticationValues.
     */
    private fun getUserAuthenticationValuesFromIntent(data: Intent?): UserAuthenticationValues {
        // Each step short-circuits to the fallback: a null Intent, null extras, a missing key, or
        // a value that is not a UserAuthenticationValues all give code 0, no values and
        // AuthenticationResult.Closed.
        return data
            ?.extras
            ?.takeIf { it.containsKey(USER_AUTHENTICATION_VALUES) }
            ?.let { data?.extras?.getSerializable(USER_AUTHENTICATION_VALUES) as? UserAuthenticationValues }
            ?: UserAuthenticationValues(
                0,
                "Unknown error when logging explicitly",
                null,
                AuthenticationResult.Closed
            )
    }

    /**
     * Handles the result of the authentication activity.
     *
     * @param requestCode The request code originally supplied to startActivityForResult().
     * @param resultCode The result code returned by the child activity.
     * @param data An Intent, which can return result data to the caller.
     */
    @SuppressLint("CheckResult")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are left untouched, and the stored callback stays
        // pending.
        if (requestCode == REQUEST_CODE) {
            when (resultCode) {
                RESULT_SUCCESS -> {
                    // An Intent with no extras always yields the Closed fallback; both branches
                    // make the same call, and the return only ends the method early.
                    if (data != null && data.extras == null) {
                        invokeCallback(getUserAuthenticationValuesFromIntent(data))
                        return
                    } else {
                        val authenticationValues: UserAuthenticationValues = getUserAuthenticationValuesFromIntent(data)
                        invokeCallback(authenticationValues)
                    }
                }

                // The reported outcome still comes from the Intent's stored AuthenticationResult,
                // so a failed result code can carry whatever result the child activity put there.
                RESULT_FAILED -> {
                    val authenticationValues: UserAuthenticationValues = getUserAuthenticationValuesFromIntent(data)
                    invokeCallback(authenticationValues)
                }

                // The result is Closed when the Intent carries no values, and otherwise is
                // whatever result the Intent holds.
                RESULT_CLOSED -> {
                    val authenticationValues: UserAuthenticationValues = getUserAuthenticationValuesFromIntent(data)
                    invokeCallback(authenticationValues)
                }

                else -> {
                    // Unknown result codes are handled like the named ones, through the same
                    // extraction and a single callback.
                    val authenticationValues: UserAuthenticationValues = getUserAuthenticationValuesFromIntent(data)
                    invokeCallback(authenticationValues)
                }
            }
        }
    }

    /**
     * Invokes the authentication callback.
     *
     * @param values The authentication values to pass to the callback.
     */
    private fun invokeCallback(values: UserAuthenticationValues) {
        // The result passed is the one stored inside values, so a fallback from
        // getUserAuthenticationValuesFromIntent arrives as Closed; with no pending login, nothing
        // is invoked.
        callback?.let { callback ->
            callback.invoke(values, values.authenticationResult)
        }
        // Cleared so that a repeated activity result cannot deliver twice to the same login.
        callback = null
    }
}
