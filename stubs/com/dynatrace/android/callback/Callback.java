// Stand-in for the Dynatrace agent's callbacks (a monitoring service that can't be had here): the
// calls the agent's instrumentation wraps are passed through unmeasured.
package com.dynatrace.android.callback;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public final class Callback {
    private Callback() {
    }

    /** The agent is told of a connection just opened; nothing to measure here. */
    public static void openConnection(URLConnection conn) {
    }

    public static InputStream getInputStream(URLConnection conn) throws IOException {
        return conn.getInputStream();
    }
}
