// Stand-in for the Dynatrace agent's OkHttp callback (com.dynatrace.android.callback.OkCallback), which
// the agent's build step puts around Call.execute(). The agent is not served by any reachable
// registry; here the call is executed as it is.
package com.dynatrace.android.callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public final class OkCallback {

    private OkCallback() {
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
