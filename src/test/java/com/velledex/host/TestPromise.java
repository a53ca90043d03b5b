/*
 * Records how a module settled a promise. resolve keeps the value, and each reject overload
 * funnels into settle, which keeps a code and a message.
 */
package com.velledex.host;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** Test stand-in for the JS promise a module settles: it keeps the outcome. */
public class TestPromise implements Promise {
    public boolean settled;
    public Object value;
    public String code;
    public String message;

    private void settle(String code, String message, Throwable error) {
        settled = true;
        this.code = code;
        // An explicit message wins; otherwise the throwable's message is used, else null. For
        // example, reject(ex) where ex has the message boom gives message boom and code null.
        this.message = message != null ? message : error != null ? error.getMessage() : null;
    }

    @Override
    public void resolve(Object value) {
        // resolve leaves code and message as they were, so both are null unless a reject ran
        // earlier.
        settled = true;
        this.value = value;
    }

    @Override
    public void reject(String code, String message) {
        settle(code, message, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        settle(code, null, throwable);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        settle(code, message, throwable);
    }

    @Override
    public void reject(Throwable throwable) {
        settle(null, null, throwable);
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
        // No overload keeps userInfo.
        settle(null, null, throwable);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
        // With only a code given, message stays null.
        settle(code, null, null);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
        settle(code, null, throwable);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        settle(code, message, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        settle(code, message, throwable);
    }

    @Override
    public void reject(String message) {
        settle(null, message, null);
    }
}
