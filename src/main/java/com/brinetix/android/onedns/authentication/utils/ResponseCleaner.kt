package com.brinetix.android.onedns.authentication.utils

/**
 * Strips HTML tags, so a JSON body that a server wrapped in a page can still be parsed.
 */
internal class ResponseCleaner {

    fun cleanHTMLTags(response: String?): String {
        return (response ?: "").replace(Regex("<[^>]*>"), "").trim()
    }
}
