// Stand-in for Capacitor's Android plugin host (com.getcapacitor), which no registry serves in a
// form that runs here; it holds only the members that this app's plugins call.
package com.getcapacitor;

import java.util.concurrent.atomic.AtomicBoolean;

/** One call from the web layer: its arguments, and its single answer. */
public class PluginCall {
    /** Receives the call's answer: the resolved data, or the reject message. */
    public interface Answer {
        void answer(JSObject resolved, String rejected);
    }

    private final JSObject data;
    private final Answer answer;
    private final AtomicBoolean answered = new AtomicBoolean();

    public PluginCall(JSObject data, Answer answer) {
        this.data = data == null ? new JSObject() : data;
        this.answer = answer;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Double getDouble(String key) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        if (answered.compareAndSet(false, true)) answer.answer(result == null ? new JSObject() : result, null);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, Exception exception) {
        if (answered.compareAndSet(false, true)) answer.answer(null, message);
    }
}
