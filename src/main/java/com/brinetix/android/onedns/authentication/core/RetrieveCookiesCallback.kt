package com.brinetix.android.onedns.authentication.core

/**
 * Receives whether the IiamsId cookie was found, and its value when it was.
 */
fun interface RetrieveCookiesCallback {
    operator fun invoke(success: Boolean, cookie: String?)
}
