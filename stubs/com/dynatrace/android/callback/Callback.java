package com.dynatrace.android.callback;

import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stands in for Dynatrace's instrumentation callbacks (the agent's monitoring can't run here): a
 * click listener's ENTER opens a user action on the clicked view and EXIT closes the latest one.
 */
public class Callback {
    private static final Deque<View> clickActions = new ArrayDeque<>();

    public static void onClick_ENTER(View view) {
        clickActions.push(view);
    }

    public static void onClick_EXIT() {
        clickActions.poll();
    }
}
