/*
 * Exposes renew, which deletes the current Firebase Messaging token, re-enables auto-init,
 * requests a new token, and resolves with it.
 */
package com.calvotor.thinkfromhere;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "PushTokenBridge")
public class PushTokenBridgePlugin extends Plugin {
    @PluginMethod
    public void renew(PluginCall call) {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // The new token is requested only after deletion succeeds; a failure at either step
        // rejects with its own message.
        messaging.deleteToken().addOnCompleteListener(deletion -> {
            if (!deletion.isSuccessful()) { call.reject("Failed to revoke the expired push token"); return; }
            messaging.setAutoInitEnabled(true);
            messaging.getToken().addOnCompleteListener(issued -> {
                if (!issued.isSuccessful()) { call.reject("Failed to obtain a replacement push token"); return; }
                JSObject result = new JSObject();
                result.put("token", issued.getResult());
                call.resolve(result);
            });
        });
    }
}
