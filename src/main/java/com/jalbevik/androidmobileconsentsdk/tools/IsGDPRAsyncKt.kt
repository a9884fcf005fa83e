@file:JvmName("IsGDPRAsyncKt")

package com.jalbevik.androidmobileconsentsdk.tools

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import org.json.JSONArray

/**
 * Helper function used to inquire the current behavior of the domain
 */
internal fun readUrl(urlString: String): String {
    // Any I/O failure, such as a 404 (FileNotFoundException) or an unreachable host, falls back to
    // "expressed".
    return try {
        val reader: BufferedReader =
            BufferedReader(InputStreamReader(URL(urlString).openStream()))
        reader.use {
            // The whole body is wrapped as "[body]", so a body {"a":1}, on one line or several,
            // becomes [{"a":1}], and element 0 is returned.
            JSONArray(listOf(it.readText()).toString()).get(0).toString()
        }
    } catch (e: IOException) {
        "{ behavior: \"expressed\" }"
    }
}
