package com.instabug.library.invocation;

import android.app.Activity;

import com.instabug.library._InstabugActivity;

/**
 * Stands in for the bug-reporting SDK's report prompt, one of its own activities (so no floating
 * button over it); the report screens themselves aren't part of this project.
 */
public class InvocationActivity extends Activity implements _InstabugActivity {
}
