package com.fenvolix.app;

import android.graphics.Color;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FenvoLixSystemBars")
public class FenvoLixSystemBarsPlugin extends Plugin {
    @PluginMethod
    public void setAppearance(PluginCall call) {
        // A missing "light" value selects black bars.
        final boolean light = call.getBoolean("light", false);
        // Window changes must run on the UI thread. Resolving there makes JS wait until they are
        // applied.
        getActivity().runOnUiThread(() -> {
            getActivity().getWindow().setStatusBarColor(light ? Color.rgb(244, 247, 250) : Color.BLACK);
            getActivity().getWindow().setNavigationBarColor(light ? Color.rgb(244, 247, 250) : Color.BLACK);
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getActivity().getWindow(), getActivity().getWindow().getDecorView());
            // On modern Android, navigation buttons/gesture handle use these icon appearance flags.
            // Dark page theme uses light icons; the existing light theme uses dark icons.
            controller.setAppearanceLightStatusBars(light);
            controller.setAppearanceLightNavigationBars(light);
            call.resolve();
        });
    }
}
