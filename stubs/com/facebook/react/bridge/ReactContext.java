// Stand-in for React Native's ReactContext (the JS runtime can't run here): the app context, the
// activity React Native runs in, and the native modules the host registers.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, Object> nativeModules = new HashMap<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** React Native calls this when its activity resumes. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public <T> void addNativeModule(Class<T> type, T module) {
        nativeModules.put(type, module);
    }

    public <T> T getNativeModule(Class<T> type) {
        return type.cast(nativeModules.get(type));
    }
}
