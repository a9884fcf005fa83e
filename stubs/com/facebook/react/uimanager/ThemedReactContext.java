// Stand-in for React Native's ThemedReactContext: the context a view manager creates its views in,
// themed by the host's activity; its current activity and native modules are the React context's.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    private final ReactContext reactApplicationContext;

    public ThemedReactContext(ReactContext reactApplicationContext, Context base) {
        super(base);
        this.reactApplicationContext = reactApplicationContext;
    }

    @Override
    public Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }

    @Override
    public <T> T getNativeModule(Class<T> type) {
        return reactApplicationContext.getNativeModule(type);
    }
}
