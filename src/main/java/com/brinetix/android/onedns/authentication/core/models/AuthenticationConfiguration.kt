package com.brinetix.android.onedns.authentication.core.models

/**
 * The settings of both flows, and the app information sent as headers with each token request.
 */
data class AuthenticationConfiguration(
    val explicitConfiguration: ExplicitAuthenticationConfiguration?,
    val implicitConfiguration: ImplicitAuthenticationConfiguration?,
    val appPlatform: String,
    val appIdentifier: String,
    val appVersion: String
)
