// Stand-in for React Native's Event: a view event, named and aimed at a view tag, that dispatches
// itself to the JS event emitter.
package com.facebook.react.uimanager.events;

public abstract class Event {
    private final int viewTag;

    protected Event(int viewTag) {
        this.viewTag = viewTag;
    }

    public final int getViewTag() {
        return viewTag;
    }

    public abstract String getEventName();

    public abstract void dispatch(RCTEventEmitter rctEventEmitter);
}
