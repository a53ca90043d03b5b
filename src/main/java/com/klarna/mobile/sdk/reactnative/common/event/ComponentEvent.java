/*
 * Carries a React Native UI event for one view: the constructor stores the target view id in the
 * base Event along with a caller-chosen name and payload, which the event dispatcher later reads
 * back through getEventName and getEventData.
 */
package com.klarna.mobile.sdk.reactnative.common.event;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

public class ComponentEvent extends Event<ComponentEvent> {

    private final WritableMap additionalParams;
    private final String eventName;

    /**
     * additionalParams may be null; getEventData then sends an empty map instead.
     */
    public ComponentEvent(final int viewId, final String eventName, final WritableMap additionalParams) {
        super(viewId);
        this.eventName = eventName;
        this.additionalParams = additionalParams;
    }

    @Override
    protected WritableMap getEventData() {
        // With no parameters an empty map is sent rather than null, so listeners always receive an
        // object.
        if (additionalParams != null) {
            return additionalParams;
        }

        return Arguments.createMap();
    }

    /**
     * The name comes straight from the constructor, so one class serves every event kind.
     */
    @Override
    public String getEventName() {
        return eventName;
    }
}
