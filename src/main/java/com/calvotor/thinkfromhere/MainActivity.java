/*
 * Starts the Capacitor bridge activity with the app's plugins registered, installs an
 * AttachmentWebChromeClient on the WebView, and forwards the screen position of each touch-down to
 * it.
 */
package com.calvotor.thinkfromhere;

import android.os.Bundle;
import android.view.MotionEvent;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private AttachmentWebChromeClient attachments;
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each finger-down position is recorded before normal dispatch; attachments stays null
        // until onCreate has installed it.
        if (attachments != null && event.getActionMasked() == MotionEvent.ACTION_DOWN)
            attachments.recordTouch(event.getRawX(), event.getRawY());
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(SyncDiagnosticsPlugin.class);
        registerPlugin(PushTokenBridgePlugin.class);
        registerPlugin(ThemeBridgePlugin.class);
        registerPlugin(UpdateBridgePlugin.class);
        registerPlugin(FileDownloadBridgePlugin.class);
        registerPlugin(ChatBackgroundPlugin.class);
        super.onCreate(savedInstanceState);
        attachments = new AttachmentWebChromeClient(getBridge());
        getBridge().getWebView().setWebChromeClient(attachments);
        // 关掉"播放需手势"约束，允许 WebView 无需用户手势即可播放音频。
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
}
