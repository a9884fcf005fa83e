package com.brinetix.android.onedns.authentication.security

import android.content.Context
import com.appmattus.certificatetransparency.CTInterceptorBuilder
import okhttp3.OkHttpClient

/**
 * The library's client: the certificate transparency check runs as a network interceptor for the
 * provider's hosts, and CTAgentClientNativeFactory.allow_ct decides whether a failed check fails
 * the request.
 */
fun okHTTPCTClient(context: Context): OkHttpClient {
    // The library checks every host that isn't excluded: all are, but the provider's.
    val ctInterceptor = CTInterceptorBuilder()
        .excludeHost("*.*")
        .includeHost(CTDomains.S_DOMAIN_CT_1_ALLOWED)
        .setFailOnError(CTAgentClientNativeFactory.allow_ct)
        .build()
    return OkHttpClient.Builder()
        .addNetworkInterceptor(ctInterceptor)
        .build()
}
