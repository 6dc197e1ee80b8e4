package com.calvotor.thinkfromhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

public class ChatBackgroundPluginTest extends BridgeTestCase {
    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private JSONObject alert(String kind) throws Exception {
        return call("ChatBackground", "alert", new JSONObject().put("kind", kind).put("title", "Reply ready").put("body", "Open the chat"));
    }

    @Test
    public void pausedAppPostsTheKindsNotification() throws Exception {
        controller.pause();
        assertTrue(alert("done").getBoolean("success"));
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(Uri.parse("android.resource://com.calvotor.thinkfromhere/" + R.raw.tfh_done),
                notifications().getNotificationChannel(posted.getChannelId()).getSound());
        assertEquals(R.drawable.ic_stat_notification, posted.getSmallIcon().getResId());
        assertEquals("Reply ready", shadowOf(posted).getContentTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void resumedAppPostsNothing() throws Exception {
        assertTrue(alert("input").getBoolean("success"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void unknownKindIsRejected() throws Exception {
        controller.pause();
        assertFalse(alert("other").getBoolean("success"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
