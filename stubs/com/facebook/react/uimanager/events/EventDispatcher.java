// Stand-in for React Native's EventDispatcher: hands each event to the RCTEventEmitter the host
// registered (at once, where React Native batches them per frame).
package com.facebook.react.uimanager.events;

public class EventDispatcher {
    private RCTEventEmitter eventEmitter;

    public void registerEventEmitter(RCTEventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    public void dispatchEvent(Event event) {
        event.dispatch(eventEmitter);
    }
}
