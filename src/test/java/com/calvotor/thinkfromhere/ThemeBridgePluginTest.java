package com.calvotor.thinkfromhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsetsController;

import org.json.JSONObject;
import org.junit.Test;

public class ThemeBridgePluginTest extends BridgeTestCase {
    private int lightNavigationBar(JSONObject options) throws Exception {
        assertTrue(call("ThemeBridge", "setTheme", options).getBoolean("success"));
        return activity.getWindow().getInsetsController().getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
    }

    @Test
    public void setThemeSwitchesTheNavigationBarIcons() throws Exception {
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, lightNavigationBar(new JSONObject().put("light", true)));
        assertEquals(0, lightNavigationBar(new JSONObject().put("light", false)));
        lightNavigationBar(new JSONObject().put("light", true));
        assertEquals(0, lightNavigationBar(new JSONObject()));
    }
}
