/*
 * Switches the navigation bar between light and dark styling on the UI thread, according to the
 * light flag sent by the web layer.
 */
package com.calvotor.thinkfromhere;

import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ThemeBridge")
public class ThemeBridgePlugin extends Plugin {
    @PluginMethod
    public void setTheme(PluginCall call) {
        // A missing or null light value counts as false.
        boolean light = Boolean.TRUE.equals(call.getBoolean("light"));

        getActivity().runOnUiThread(() -> {
            try {
                Window window = getActivity().getWindow();
                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
                // Light navigation-bar icons need API 26+; below that the bar stays dark.
                boolean lightBars = light && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
                controller.setAppearanceLightNavigationBars(lightBars);
                // Below API 35 the bar color is set explicitly, to #FAFAFA for light or #09090B
                // for dark; from API 35 on, this step is skipped and only the icon appearance
                // changes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    int color = Color.parseColor(lightBars ? "#FAFAFA" : "#09090B");
                    window.setNavigationBarColor(color);
                }
                call.resolve();
            } catch (Exception error) {
                // The cause is attached so the web side can see why applying the theme failed.
                call.reject("Failed to apply the Android navigation-bar theme", error);
            }
        });
    }
}
