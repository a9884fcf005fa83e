/*
 * Hosts a WebView that runs an authorization-code login page and reports the outcome through one
 * callback supplied when the fragment is built. getInstance puts the two URLs in the arguments
 * bundle and the callback in a field. onStart reads the URLs lazily and calls setupWebview, which
 * clears session cookies, tags the user agent, installs a WebViewClient and loads the
 * authorization URL. The client routes navigation: PDF links go to an external viewer, URLs under
 * the redirect URL yield a code or an error, and an authorization path hands off to the Itsme
 * flow. Each page start arms a 20 s timeout, and load errors are reported only when no network is
 * connected.
 */
package com.brinetix.android.onedns.authentication.views

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.dynatrace.android.agent.Dynatrace
import com.brinetix.android.onedns.authentication.R
import com.brinetix.android.onedns.authentication.core.enums.AuthenticationResult
import java.net.HttpURLConnection

/**
 * Bundle key written by getInstance and read back by the lazy authorizationUrl property.
 */
private const val KEY_AUTH_URL = "authorization_url"

private const val KEY_REDIRECT_URL = "redirect_url"

class LoginFragment : Fragment() {

    /**
     * Read once, on first access in onStart. It throws if the fragment has no arguments or lacks
     * this key, so getInstance is the way to build it.
     */
    private val authorizationUrl: String by lazy {
        return@lazy arguments?.getString(KEY_AUTH_URL) ?: throw IllegalStateException("No authorization url provided")
    }

    /**
     * Read the same way; setupWebview's client then matches it as a prefix of each URL the WebView
     * navigates to.
     */
    private val redirectUrl: String by lazy {
        return@lazy arguments?.getString(KEY_REDIRECT_URL) ?: throw IllegalStateException("No redirect url provided")
    }

    /**
     * Receives (code, message, result) for each outcome: 200 with Success, 401 with Error from the
     * redirect, 0 for timeout, PDF failure or Itsme, and the WebView error code for offline
     * failures. It is null until getInstance sets it and again after setResult, so later
     * invocations do nothing.
     */
    private var callback: ((resultCode: Int, message: String, AuthenticationFragmentResult) -> Unit)? = null

    /**
     * One handler holds the pending timeout across setup runs. With no argument it uses the looper
     * of the thread that constructs the fragment.
     */
    private val timeOutHandler = Handler()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.auth_fragment_prxconnect, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning to the fragment clears session cookies again and
        // reloads the authorization URL.
        setupWebview(authorizationUrl, redirectUrl)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebview(url: String, redirectUrl: String) {
        // A timeout armed by an earlier start's page would otherwise still fire.
        timeOutHandler.removeCallbacksAndMessages(null)
        // A new instance is made per setup, and onPageStarted and onPageFinished post and remove
        // this exact instance.
        val timeOutRunnable = Runnable {
            callback?.invoke(0, "Webview request timeout", AuthenticationFragmentResult.TimeOut)
        }

        // The !! needs onCreateView to have returned a view, which holds by the time onStart runs.
        val webViewSettings = view!!.findViewById<WebView>(R.id.webview).settings
        webViewSettings.javaScriptEnabled = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The completion lambda is empty, so the restore call right after runs without waiting
            // for the removal to finish.
            CookieManager.getInstance().removeSessionCookies {
            }
            Dynatrace.restoreCookies()
        } else {
            @Suppress("DEPRECATION")
            CookieManager.getInstance().removeSessionCookie()
            Dynatrace.restoreCookies()
        }

        val tmpUserAgent = webViewSettings.userAgentString
        // The suffix check keeps a second setup from appending again; "X" becomes
        // "XMyPXApp-Android" once and stays that way.
        if (!tmpUserAgent.endsWith("MyPXApp-Android")) {
            webViewSettings.userAgentString = webViewSettings.userAgentString + "MyPXApp-Android"
        }

        webViewSettings.domStorageEnabled = true

        view!!.findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(webview: WebView, request: WebResourceRequest): Boolean {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Request-based calls are funnelled into the string overload, so both entry
                    // points share one routing.
                    shouldOverrideUrlLoading(webview, request.url.toString())
                } else {
                    super.shouldOverrideUrlLoading(webview, request)
                }
            }

            override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                // PDFs are checked first, so a PDF link under the redirect URL opens a viewer
                // rather than counting as a redirect. Either way the WebView does not navigate
                // there.
                if (url != null && url.endsWith(".pdf")) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(Uri.parse(url), "application/pdf")
                    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        callback?.invoke(0, e.localizedMessage, AuthenticationFragmentResult.ErrorPdf)
                    }

                    return true
                }

                if (url != null && url.startsWith(redirectUrl)) {
                    // We don't want to load the redirectUrl page, but we can use it to get the authorizationCode and set the result
                    handleRedirectUrl(url)

                    return true
                } else if (url != null && url.contains("/oidc/authorization")) {
                    handleItsMeAuthentication()

                    return true
                }

                return super.shouldOverrideUrlLoading(webView, url)
            }

            // For example, "<redirect>?code=abc" gives setResult("abc").
            // "<redirect>?error_description=denied" gives setErrorResult("denied"), and no
            // parameters give "Unknown error". The spinner is left showing in every case.
            private fun handleRedirectUrl(url: String) {
                setLoading(true)
                val uri = Uri.parse(url)
                val code = uri?.getQueryParameter("code")

                if (!code.isNullOrBlank()) {
                    setResult(code)
                } else {
                    val errorDescription = uri?.getQueryParameter("error_description")
                    setErrorResult(errorDescription)
                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest, errorResponse: WebResourceResponse?) {
                // Stays 0 when there is no response object.
                var errorCode = 0

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && errorResponse != null) {
                    errorCode = errorResponse.statusCode
                }
                // A status of 401 or below stays in the page, as does any status of a subresource.
                // A higher one for the page itself swaps in the static error page. The status can
                // only be read from API 23 on, so older devices keep errorCode at 0 and never
                // redirect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && errorCode > 401 && view != null && request.isForMainFrame) {
                    Dynatrace.instrumentWebView(view)
                    view.loadUrl("https://www.provider.example/dam/cdn/static/webResources/oops/index.html")
                }
            }

            @TargetApi(23)
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Called from API 23 on. context is the fragment's at the moment of the error and
                // is null once it is detached.
                handleError(error.errorCode, context, error.description.toString())
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                handleError(errorCode, context, description)
            }

            // Reports only when the device lacks a connected network, and a null active network
            // counts as not connected. Errors while online, a null context or a missing service
            // are dropped without a callback.
            private fun handleError(errorCode: Int, context: Context?, errorDescription: String) {
                if (context != null) {
                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                        as? ConnectivityManager

                    if (connectivityManager != null) {
                        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
                        val isConnected: Boolean? = activeNetwork?.isConnected

                        if (isConnected != true) {
                            callback?.invoke(errorCode, errorDescription, AuthenticationFragmentResult.Error(errorDescription))
                        }
                    }
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Hides the WebView behind the spinner and dismisses the keyboard before the page
                // loads.
                setLoading(true)
                // A 20 s timeout is armed on every page start and cancelled in onPageFinished, or
                // when the next start sets the WebView up again.
                timeOutHandler.postDelayed(timeOutRunnable, 20000)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Cancels the timeout armed in onPageStarted, since the page did finish.
                timeOutHandler.removeCallbacks(timeOutRunnable)

                // The same routing is reused, so for a PDF, redirect or Itsme URL the spinner
                // stays up. That call also runs the matching handler again.
                if (!shouldOverrideUrlLoading(view, url)) {
                    setLoading(false)
                }

                if (view != null) {
                    Dynatrace.instrumentWebView(view)
                    // The script hides the header and footer by id when present. Otherwise it
                    // hides the first element of each named class and removes the top padding. It
                    // runs after every finished page, including the static error page.
                    val js = """javascript: (function () {
    if (document.getElementById('header')) {
        document.getElementById('header').style.display = 'none';
        document.getElementById('footer').style.display = 'none';
    } else {
        document.getElementsByClassName('qelp-header')[0].style.display = 'none';
        document.getElementsByClassName('belgacom-footer')[0].style.display = 'none';
        document.getElementsByClassName('ui-page')[0].style.paddingTop = '0px'
    };
})()"""
                    view.loadUrl(js)
                }
            }
        }

        // Re-fetched with a safe call; a missing view skips the load silently.
        val webView = view?.findViewById<WebView>(R.id.webview)

        if (webView != null) {
            Dynatrace.instrumentWebView(webView)
            webView.loadUrl(url)
        }
    }

    fun setLoading(visible: Boolean) {
        // Spinner and WebView alternate. INVISIBLE keeps the WebView in layout while it loads.
        view?.findViewById<ProgressBar>(R.id.progress)?.run { visibility = if (visible) View.VISIBLE else View.GONE }
        view?.findViewById<WebView>(R.id.webview)?.run { visibility = if (visible) View.INVISIBLE else View.VISIBLE }

        if (visible) {
            hideKeyboard()
        }
    }

    private fun hideKeyboard() {
        // With nothing focused there is no keyboard to hide, so it returns early.
        val view = activity?.currentFocus ?: return
        view.let {
            val systemService = context?.getSystemService(Context.INPUT_METHOD_SERVICE)
            val inputManager = systemService as? InputMethodManager

            inputManager?.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    fun setErrorResult(error: String?) {
        // Always sends 401, whatever the server sent. The callback is kept, so later errors and
        // timeouts are still reported.
        callback?.invoke(401, error ?: "Unknown error", AuthenticationFragmentResult.Error(error))
    }

    fun setResult(authorizationCode: String) {
        callback?.invoke(HttpURLConnection.HTTP_OK, "Authorization code was successfully fetched!", AuthenticationFragmentResult.Success(authorizationCode))
        // Cleared so success is reported at most once and any later timeout or error callback is a
        // no-op.
        callback = null
    }

    fun handleItsMeAuthentication() {
        // Delivered as an Error carrying the Itsme enum name, so the caller can tell this hand-off
        // apart from real failures.
        callback?.invoke(0, "Itsme auth flow launched", AuthenticationFragmentResult.Error(AuthenticationResult.Itsme.name))
    }

    companion object {

        @JvmStatic
        fun getInstance(
            authorizationUrl: String,
            redirectUrl: String,
            callback: (resultCode: Int, message: String, result: AuthenticationFragmentResult) -> Unit
        ): LoginFragment {
            return LoginFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_AUTH_URL, authorizationUrl)
                    putString(KEY_REDIRECT_URL, redirectUrl)
                }
                this.callback = callback
            }
        }
    }
}
