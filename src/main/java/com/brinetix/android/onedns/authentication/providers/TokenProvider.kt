/*
 * Builds OAuth2 token requests against the server's access_token endpoint and turns their
 * responses into TokenResponse objects. fetchToken and refreshToken each build a form body for
 * their grant type and pass it to getTokenFromServer. That method picks client credentials by
 * authentication method, adds Basic auth and app-info headers, and returns a Call that has not
 * been run. The caller runs the Call and hands the Response to getTokenResponseFromResponse, which
 * reads and closes the body, strips HTML tags and maps the JSON fields.
 */
package com.brinetix.android.onedns.authentication.providers

import android.util.Base64
import com.brinetix.android.onedns.authentication.core.enums.AuthenticationMethod
import com.brinetix.android.onedns.authentication.core.models.AuthenticationConfiguration
import com.brinetix.android.onedns.authentication.core.models.TokenResponse
import com.brinetix.android.onedns.authentication.utils.ResponseCleaner
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Handles fetching and refreshing of the token from the authorisation server.
 */
internal class TokenProvider constructor(
    private val okHttpClient: OkHttpClient,
    private val authConfig: AuthenticationConfiguration) {
    private val cleaner: ResponseCleaner = ResponseCleaner()

    fun fetchToken(authenticationMethod: AuthenticationMethod, authorizationCode: String,
                   url: String, redirectUrl: String): Call {


        // addEncoded sends values without percent-encoding them, so the code and redirect URI must
        // already be form-encoded when passed in.
        val formBody = FormBody.Builder()
            .addEncoded("grant_type", "authorization_code")
            .addEncoded("code", authorizationCode)
            .addEncoded("redirect_uri", redirectUrl)
            .build()

        return getTokenFromServer(authenticationMethod, formBody, url)
    }

    fun refreshToken(authenticationMethod: AuthenticationMethod, refreshToken: String, url: String, redirectUrl: String): Call {

        val formBody = FormBody.Builder()
            .addEncoded("grant_type", "refresh_token")
            .addEncoded("refresh_token", refreshToken)
            .addEncoded("redirect_uri", redirectUrl)
            .build()

        return getTokenFromServer(authenticationMethod, formBody, url)
    }

    private fun getTokenFromServer(method: AuthenticationMethod, body: RequestBody, baseUrl: String): Call {
        // The credentials come from whichever configuration matches the method, joined as
        // clientId:clientSecret.
        val clientIdAndSecret = when (method) {
            AuthenticationMethod.EXPLICIT -> {
                "${authConfig.explicitConfiguration?.clientId}:${authConfig.explicitConfiguration?.clientSecret}"
            }
            AuthenticationMethod.IMPLICIT -> {
                "${authConfig.implicitConfiguration?.clientId}:${authConfig.implicitConfiguration?.clientSecret}"
            }
        }

        // NO_WRAP keeps the Base64 output on one line so the header has no line break. For
        // example, 'id:secret' becomes 'aWQ6c2VjcmV0'.
        val encoded = Base64.encodeToString(clientIdAndSecret.toByteArray(), Base64.NO_WRAP)
        val request = addAppInfoHeaders(Request.Builder().url("$baseUrl/auth/oauth2/access_token"), authConfig)
            .addHeader("Authorization", "Basic $encoded")
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .post(body)
            .build()

        // The call is returned without being run, so the caller chooses between execute and
        // enqueue.
        return okHttpClient.newCall(request)
    }

    @Throws(IOException::class)
    fun getTokenResponseFromResponse(response: Response): TokenResponse {

        val tokenResponse = TokenResponse()

        if (response.isSuccessful) {
            val headersResponse  = "${response.headers}"
            // A body can be read only once, so it is captured as text before the response is
            // closed. The raw text, not the cleaned one, is what bodyResponse keeps.
            val bodyResponse     = response.body?.string()
            response.close()
            val cleanedHtmlTagsResponse = cleaner.cleanHTMLTags(bodyResponse)
            try {
                // A body that is not JSON, or one that lacks any of the four fields, lands in the
                // catch. So a successful HTTP response can still produce code -1, with the raw
                // body kept for inspection.
                val responseBody = JSONObject(cleanedHtmlTagsResponse)
                tokenResponse.refresh_token = responseBody.getString("refresh_token")
                tokenResponse.access_token = responseBody.getString("access_token")
                tokenResponse.id_token  = responseBody.getString("id_token")
                tokenResponse.expires_in = responseBody.getInt("expires_in")
                tokenResponse.code = response.code
                tokenResponse.headersResponse = headersResponse
                tokenResponse.bodyResponse = bodyResponse
            } catch (exception: JSONException) {
                tokenResponse.code = -1
                tokenResponse.bodyResponse = bodyResponse
            }

        } else {
            // On failure the HTTP status and the tag-stripped body are kept, and the token fields
            // are left untouched.
            tokenResponse.code = response.code
            tokenResponse.bodyResponse = cleaner.cleanHTMLTags(response.body?.string())
        }

        return tokenResponse
    }

    /**
     * Adds the platform, identifier and version headers from the configuration to every token
     * request built here.
     */
    private fun addAppInfoHeaders(builder: Request.Builder, authConfig: AuthenticationConfiguration): Request.Builder {
        return builder.addHeader("X-Onegini-App-Platform", authConfig.appPlatform)
            .addHeader("X-Onegini-App-Identifier", authConfig.appIdentifier)
            .addHeader("X-Onegini-App-Version", authConfig.appVersion)
    }
}
