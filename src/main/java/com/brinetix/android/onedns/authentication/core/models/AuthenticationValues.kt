package com.brinetix.android.onedns.authentication.core.models

import java.io.Serializable

/**
 * The tokens of a successful login or refresh.
 */
data class AuthenticationValues(
    val isImplicit: Boolean?,
    val accessToken: String?,
    val refreshToken: String?,
    val idToken: String?,
    val expiresIn: Int
) : Serializable
