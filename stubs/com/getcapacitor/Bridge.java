// Stand-in for Capacitor's Android plugin host (com.getcapacitor), which no registry serves in a
// form that runs here; it holds only the members that this app's plugins call.
package com.getcapacitor;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Joins the web layer to the plugins: calls, events, permission prompts and threads. */
public class Bridge {
    /** A web-layer listener for one plugin event. */
    public interface Listener {
        void onEvent(JSObject data);
    }

    private final BridgeActivity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();
    private final Map<Integer, Object[]> pendingPermissions = new ConcurrentHashMap<>();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int nextRequestCode = 9000;

    Bridge(BridgeActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                // Only the annotation's name is used, so an empty name registers under the empty
                // string; Capacitor falls back to the class's simple name.
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Unable to load plugin " + pluginClass.getName(), error);
            }
        }
    }

    public BridgeActivity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void execute(Runnable runnable) {
        background.execute(runnable);
    }

    public void executeOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** The web layer's call of pluginName.methodName with its arguments. */
    public void call(String pluginName, String methodName, JSObject data, PluginCall.Answer answer) {
        PluginCall call = new PluginCall(data, answer);
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : find(plugin.getClass(), methodName, PluginMethod.class);
        if (method == null) {
            call.reject(pluginName + "." + methodName + " is not implemented on Android.");
            return;
        }
        // The method runs at once on the caller's thread; Capacitor posts plugin method calls to
        // its own background plugin thread.
        invoke(plugin, method, call);
    }

    /** The web layer's addListener(pluginName, eventName). */
    public void addListener(String pluginName, String eventName, Listener listener) {
        listeners.computeIfAbsent(pluginName + "." + eventName, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    void notifyListeners(Plugin plugin, String eventName, JSObject data) {
        String name = plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
        for (Listener listener : listeners.getOrDefault(name + "." + eventName, List.of())) listener.onEvent(data);
    }

    synchronized void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode++;
        pendingPermissions.put(requestCode, new Object[] { plugin, call, callbackName });
        activity.requestPermissions(permissions, requestCode);
    }

    void onRequestPermissionsResult(int requestCode) {
        Object[] pending = pendingPermissions.remove(requestCode);
        if (pending == null) return;
        Plugin plugin = (Plugin) pending[0];
        PluginCall call = (PluginCall) pending[1];
        Method callback = find(plugin.getClass(), (String) pending[2], PermissionCallback.class);
        if (callback == null) {
            call.reject("Permission callback " + pending[2] + " is missing.");
            return;
        }
        invoke(plugin, callback, call);
    }

    void destroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        background.shutdown();
    }

    private static Method find(Class<?> type, String name, Class<? extends java.lang.annotation.Annotation> marker) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(marker)
                        && method.getParameterCount() == 1 && method.getParameterTypes()[0] == PluginCall.class) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException error) {
            Throwable cause = error.getCause() == null ? error : error.getCause();
            call.reject(String.valueOf(cause.getMessage()), cause instanceof Exception ? (Exception) cause : null);
        }
    }
}
