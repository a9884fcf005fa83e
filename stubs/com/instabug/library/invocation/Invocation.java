package com.instabug.library.invocation;

import android.content.Context;
import android.content.Intent;

/**
 * Stands in for the bug-reporting SDK's invocation: start() opens the SDK's report prompt
 * (InvocationActivity) over the app.
 */
public class Invocation {
    private final Context context;

    public Invocation(Context context) {
        this.context = context;
    }

    public void start() {
        context.startActivity(new Intent(context, InvocationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
