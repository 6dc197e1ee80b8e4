package com.calvotor.thinkfromhere;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts MainActivity under Robolectric and plays the page: a call is the message that
 * native-bridge.js posts to the bridge, an answer the script the bridge evaluates in the WebView.
 * The device's WebView provider is played by the two shadows below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BridgeTestCase.RecordingWebView.class, BridgeTestCase.NoServiceWorkers.class })
public abstract class BridgeTestCase {
    private static final String ANSWER = "window.Capacitor.fromNative(";
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int nextCallbackId;

    @Before
    public void startApp() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test has a new data dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(provider);
        scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Sends a call as the page does and returns its callback id. */
    protected String send(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Calls a plugin method as the page does and waits for the bridge's answer. */
    protected JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return await(send(pluginId, methodName, options));
    }

    /** Waits for the bridge's first answer to a call. */
    protected JSONObject await(String callbackId) throws Exception {
        return eventually("No answer to call " + callbackId, () -> {
            List<JSONObject> answers = answers(callbackId);
            return answers.isEmpty() ? null : answers.get(0);
        });
    }

    /** Runs the main looper and asks the probe again until it gives a value, for up to 10 s. */
    protected <T> T eventually(String failure, Callable<T> probe) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            if (value != null) return value;
        }
        throw new AssertionError(failure);
    }

    /** Every answer the bridge has sent so far for a callback id, oldest first. */
    protected List<JSONObject> answers(String callbackId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        for (String script : scripts) {
            if (!script.startsWith(ANSWER)) continue;
            JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
            if (callbackId.equals(answer.getString("callbackId"))) found.add(answer);
        }
        return found;
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
