package com.jalbevik.androidmobileconsentsdk.tools

/**
 * Receives the behavior server's answer when IsGDPRAsync finishes
 */
interface IsGDPRAsyncResponse {
    fun processFinish(output: String)
}
