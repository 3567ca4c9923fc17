// Stand-in for Capacitor's Android plugin host (com.getcapacitor), which no registry serves in a
// form that runs here; it holds only the members that this app's plugins call.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/** Base class of a native plugin that the bridge makes, loads and calls. */
public class Plugin {
    Bridge bridge;

    public void load() {}

    protected void handleOnDestroy() {}

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(this, eventName, data);
    }

    /** Asks Android for the alias's permissions; the answer goes to the named callback method. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                bridge.requestPermissions(this, permission.strings(), call, callbackName);
                return;
            }
        }
        call.reject("Unknown permission alias: " + alias);
    }
}
