/*
 * Fetches the iiamsid session cookie by calling a session proxy path under the explicit
 * configuration's auth base URL, sending the access token and global id as headers. The request
 * runs asynchronously on a client built from the context, and the outcome reaches the caller only
 * through the callback. The response's Set-Cookie headers are filtered and then trimmed down to
 * the bare cookie value.
 */
package com.brinetix.android.onedns.authentication.providers

import android.content.Context
import com.brinetix.android.onedns.authentication.core.RetrieveCookiesCallback
import com.brinetix.android.onedns.authentication.core.models.AuthenticationConfiguration
import com.brinetix.android.onedns.authentication.security.okHTTPCTClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

internal class IiamsIdCookiesProvider constructor(
  private val authConfig: AuthenticationConfiguration,
  val mContext: Context
) {
  /**
   * The client is built once, when the provider is constructed, and reused for every retrieval.
   */
  val client: OkHttpClient = okHTTPCTClient(mContext)

  fun retrieveIiamsIdCookies(accessToken: String, globalId: String, callback: RetrieveCookiesCallback) {
    val authBaseUrl = this.authConfig.explicitConfiguration?.authBaseUrlString

    val request = Request.Builder()
        .url("$authBaseUrl/am/session/proxy/mii%3Fscope=myproximus")
        .addHeader("globalid", globalId)
        .addHeader("Authorization", "Bearer " + accessToken)
        .build()

    client.newCall(request).enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        callback.invoke(false, null)
      }

      override fun onResponse(call: Call, response: Response) {
        // use closes the response after the header scan, since only headers are read. An empty
        // cookie value is reported as a failure, the same as a missing one.
        val cookie = response.use { getIiamsIdCookie(it) }
        if (cookie != null && cookie.isNotEmpty()) {
          callback.invoke(true, cookie)
        } else {
          callback.invoke(false, null)
        }
      }
    })
  }

  internal fun getIiamsIdCookie(response: Response): String? {
    var cookies: MutableList<String> = ArrayList<String>()
    // Any header starting with iiamsid matches, so both the plain and the -uat variant pass, and
    // their order is kept.
    response.headers.values("Set-Cookie").forEach { item ->
      if (item.startsWith("iiamsid")) {
        cookies.add(item)
      }
    }

    if (cookies.isNotEmpty()) {
      return cleanUpCookie(cookies)
    } else {
      return null
    }
  }

  private fun cleanUpCookie(cookies: List<String>): String? {
    // Only the first matching cookie is used, and splitting on ';' drops its attributes. For
    // example, 'iiamsid=abc; Path=/' becomes 'abc' once the prefix is removed.
    val items: MutableList<String> = cookies[0].split(";").toMutableList()
    items[0] = items[0].replace("iiamsid-uat=","")
    items[0] = items[0].replace("iiamsid=","")
    return items[0]
  }
}
