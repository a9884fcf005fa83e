// Stand-in for the Dynatrace agent's instrumentation callbacks (com.dynatrace.android.callback.Callback),
// which the agent's build step wraps around clicks and URL connections. The agent is not served by any
// reachable registry; here each call only passes through to the connection it is given.
package com.dynatrace.android.callback;

import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public final class Callback {

    private Callback() {
    }

    /** Marks the start of a click handler; nothing is timed here. */
    public static void onClick_ENTER(View view) {
    }

    /** Marks the end of a click handler; nothing is timed here. */
    public static void onClick_EXIT() {
    }

    /** Hands the connection back as it is. */
    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }

    /** Opens the connection's input stream. */
    public static InputStream getInputStream(URLConnection connection) throws IOException {
        return connection.getInputStream();
    }
}
