/*
 * Writes a diagnostic message from the web layer to Logcat.
 */
package com.calvotor.thinkfromhere;

import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SyncDiagnostics")
public class SyncDiagnosticsPlugin extends Plugin {
    @PluginMethod
    public void write(PluginCall call) {
        String message = call.getString("message", "");
        // Messages over 1024 characters are dropped but the call still resolves. Newlines become
        // spaces, and messages containing "kind":"chat" go to the TFHChat tag while all others go
        // to TFHSync.
        if (message.length() <= 1024) {
            String clean = message.replace('\n', ' ').replace('\r', ' ');
            Log.i(clean.contains("\"kind\":\"chat\"") ? "TFHChat" : "TFHSync", clean);
        }
        call.resolve();
    }
}
