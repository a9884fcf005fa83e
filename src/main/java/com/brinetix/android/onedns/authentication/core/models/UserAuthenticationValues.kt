package com.brinetix.android.onedns.authentication.core.models

import com.brinetix.android.onedns.authentication.core.enums.AuthenticationResult
import java.io.Serializable

/**
 * What a login or refresh hands back: the HTTP status (0 when no request was answered), a
 * message, the tokens on success, and the result. Serializable, since it travels in an Intent.
 */
data class UserAuthenticationValues(
    val statusCode: Int,
    val responseMessage: String?,
    val response: AuthenticationValues?,
    val authenticationResult: AuthenticationResult
) : Serializable {
    val status: String = authenticationResult.name

    companion object {
        fun createFailureResponse(
            statusCode: Int,
            exception: String?,
            authenticationResult: AuthenticationResult
        ): UserAuthenticationValues {
            return UserAuthenticationValues(statusCode, exception, null, authenticationResult)
        }
    }
}
