package com.brinetix.android.onedns.authentication.core

import com.brinetix.android.onedns.authentication.core.enums.AuthenticationResult
import com.brinetix.android.onedns.authentication.core.models.UserAuthenticationValues

/**
 * Receives the outcome of a login or token refresh.
 */
fun interface AuthenticationCallback {
    operator fun invoke(values: UserAuthenticationValues, result: AuthenticationResult)
}
