package com.calvotor.thinkfromhere;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.Test;

public class PushTokenBridgePluginTest extends BridgeTestCase {
    @Test
    public void renewReplacesTheToken() throws Exception {
        String first = call("PushTokenBridge", "renew", new JSONObject()).getJSONObject("data").getString("token");
        String second = call("PushTokenBridge", "renew", new JSONObject()).getJSONObject("data").getString("token");
        assertFalse(first.isEmpty());
        assertNotEquals(first, second);
    }
}
