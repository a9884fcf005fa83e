// Stand-in for the Dynatrace agent's entry class (com.dynatrace.android.agent.Dynatrace), which is
// not served by any reachable registry. The agent only monitors; nothing is monitored here, so both
// calls leave the app's cookies and WebViews as they are.
package com.dynatrace.android.agent;

import android.webkit.WebView;

public final class Dynatrace {

    private Dynatrace() {
    }

    /** The agent puts back its own cookies after the app cleared the cookie store; it keeps none here. */
    public static void restoreCookies() {
    }

    /** The agent adds its monitoring to the WebView; the WebView is left as it is. */
    public static void instrumentWebView(WebView webView) {
    }
}
