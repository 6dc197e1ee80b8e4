package com.calvotor.thinkfromhere;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class MainActivityTest extends BridgeTestCase {
    @Test
    public void startsTheBridgeWithEveryPluginAndTheAttachmentChooser() {
        for (String plugin : new String[] { "SyncDiagnostics", "PushTokenBridge", "ThemeBridge", "UpdateBridge", "FileDownloadBridge", "ChatBackground" }) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertTrue(shadowOf(webView()).getWebChromeClient() instanceof AttachmentWebChromeClient);
        assertFalse(webView().getSettings().getMediaPlaybackRequiresUserGesture());
    }
}
