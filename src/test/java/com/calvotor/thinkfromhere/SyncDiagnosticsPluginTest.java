package com.calvotor.thinkfromhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SyncDiagnosticsPluginTest extends BridgeTestCase {
    private void write(String message) throws Exception {
        assertTrue(call("SyncDiagnostics", "write", new JSONObject().put("message", message)).getBoolean("success"));
    }

    @Test
    public void writeLogsChatAndSyncMessagesOnOneLine() throws Exception {
        write("{\"kind\":\"chat\",\"text\":\"a\nb\"}");
        write("pulled 3\r\nchanges");
        write("x".repeat(1025));
        assertEquals(1, ShadowLog.getLogsForTag("TFHChat").size());
        assertEquals("{\"kind\":\"chat\",\"text\":\"a b\"}", ShadowLog.getLogsForTag("TFHChat").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("TFHSync").size());
        assertEquals("pulled 3  changes", ShadowLog.getLogsForTag("TFHSync").get(0).msg);
    }
}
