// Stand-in for React Native's UIManagerModule: the native module whose event dispatcher carries
// view events to JS.
package com.facebook.react.uimanager;

import com.facebook.react.uimanager.events.EventDispatcher;

public class UIManagerModule {
    private final EventDispatcher eventDispatcher = new EventDispatcher();

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }
}
