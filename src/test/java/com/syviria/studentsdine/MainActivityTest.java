package com.syviria.studentsdine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void opensTheShop() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView w = shadowOf(a.web);
        assertEquals(a.startUrl, w.getLastLoadedUrl());
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" StudentsDineApp/1.0.14"));
        assertEquals(View.GONE, a.offline.getVisibility());
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel("orders"));
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.BLUETOOTH_CONNECT));
    }
}
