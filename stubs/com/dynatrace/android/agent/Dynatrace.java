// Stand-in for the Dynatrace agent's entry (a monitoring service that can't be had here): web views
// are shown unmeasured.
package com.dynatrace.android.agent;

import android.webkit.WebView;

public final class Dynatrace {
    private Dynatrace() {
    }

    /** The agent would watch the page loads of this web view; nothing to measure here. */
    public static void instrumentWebView(WebView webView) {
    }
}
