package com.instabug.library;

/**
 * Stands in for the bug-reporting SDK's mark on its own activities, over which the floating button
 * isn't shown.
 */
public interface _InstabugActivity {
}
