package com.velledex.host;

import android.content.Context;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test stand-in for React Native's JS side, which has no build for this JVM: a CatalystInstance
 * whose device event emitter records every emitted event, behind one ReactApplicationContext.
 */
public final class JsHost {
    /** One emitted device event. */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }

    public static final List<Event> events = new ArrayList<>();
    private static ReactApplicationContext context;

    private JsHost() {
    }

    /** A fresh context on the application, with no events recorded yet. */
    public static ReactApplicationContext newContext(Context app) {
        events.clear();
        context = new ReactApplicationContext(app);
        Object emitter = Proxy.newProxyInstance(JsHost.class.getClassLoader(),
                new Class<?>[]{DeviceEventManagerModule.RCTDeviceEventEmitter.class}, (proxy, method, args) -> {
                    if (method.getName().equals("emit")) {
                        events.add(new Event((String) args[0], args[1]));
                    }
                    return null;
                });
        CatalystInstance catalyst = (CatalystInstance) Proxy.newProxyInstance(JsHost.class.getClassLoader(),
                new Class<?>[]{CatalystInstance.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getJSModule")) {
                        return emitter;
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? false : type == int.class || type == long.class ? 0 : null;
                });
        ReflectionHelpers.setField(context, "mCatalystInstance", catalyst);
        return context;
    }

    public static ReactApplicationContext context() {
        return context;
    }

    /** The events emitted under this name, oldest first. */
    public static List<Object> emitted(String name) {
        List<Object> data = new ArrayList<>();
        for (Event e : events) {
            if (e.name.equals(name)) {
                data.add(e.data);
            }
        }
        return data;
    }
}
