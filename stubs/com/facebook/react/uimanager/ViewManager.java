// Stand-in for React Native's ViewManager: makes the native views JS asks for, each with its
// React tag as view id and the manager's event emitters added.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** React Native calls this for each view JS creates. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        addEventEmitters(reactContext, view);
        return view;
    }

    protected void addEventEmitters(ThemedReactContext reactContext, T view) {
    }

    public void onDropViewInstance(T view) {
    }

    public @Nullable Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        return null;
    }
}
