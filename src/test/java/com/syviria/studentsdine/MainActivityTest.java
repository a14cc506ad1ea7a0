package com.syviria.studentsdine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.*;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SHOP = "https://canteen-app.example/", ADDR = "00:11:22:33:44:55";
    static final String[] ASKED = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    MainActivity a;
    ShadowWebView web;
    MainActivity.Bridge page;

    @Before public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    ActivityController<MainActivity> start(Intent i, String url) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i);
        a = c.get();
        a.startUrl = url;
        c.setup();
        web = shadowOf(a.web);
        page = (MainActivity.Bridge) web.getJavascriptInterface("SDApp");
        return c;
    }

    ActivityController<MainActivity> start() { return start(null, SHOP); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    void awaitJs(String js) throws Exception {
        await(() -> js.equals(web.getLastEvaluatedJavascript()));
        assertEquals(js, web.getLastEvaluatedJavascript());
    }

    static WebResourceRequest req(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    String opened() {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test public void opensTheShop() {
        start();
        assertEquals(SHOP, web.getLastLoadedUrl());
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" StudentsDineApp/1.0.14"));
        assertEquals(View.GONE, a.offline.getVisibility());
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel("orders"));
    }

    @Test public void asksPermissionsNotYetGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ASKED);
        start();
        assertArrayEquals(ASKED, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void keepsShopInAppAndSendsTheRestOut() {
        start();
        WebViewClient c = web.getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(a.web, req(SHOP + "menu")));
        assertTrue(c.shouldOverrideUrlLoading(a.web, req("https://wa.me/8801")));
        assertEquals("https://wa.me/8801", opened());
        assertTrue(c.shouldOverrideUrlLoading(a.web, req("tel:8801")));
        assertEquals("tel:8801", opened());
        web.getDownloadListener().onDownloadStart(SHOP + "menu.pdf", "", "", "application/pdf", 1);
        assertEquals(SHOP + "menu.pdf", opened());
    }

    @Test public void opensNotificationUrl() {
        ActivityController<MainActivity> c = start(new Intent().putExtra("url", "/orders/5"), SHOP);
        assertEquals(SHOP + "orders/5", web.getLastLoadedUrl());
        c.newIntent(new Intent().putExtra("url", "https://other.example/x"));
        assertEquals("https://other.example/x", opened());
        assertEquals(SHOP, web.getLastLoadedUrl());
    }

    @Test public void offlinePanel() throws Exception {
        start();
        WebViewClient c = web.getWebViewClient();
        c.onReceivedError(a.web, req(SHOP), null);
        c.onPageFinished(a.web, SHOP);
        assertEquals(View.VISIBLE, a.offline.getVisibility());
        c.onPageFinished(a.web, SHOP);
        assertEquals(View.GONE, a.offline.getVisibility());
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        a.findViewById(R.id.retry).performClick();
        assertEquals(View.VISIBLE, a.offline.getVisibility());
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.swipe)).onRefresh();
        assertEquals(1, web.getReloadInvocations());
    }

    @Test public void photoForFileInput() {
        start();
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        WebChromeClient c = web.getWebChromeClient();
        Uri picked = Uri.parse("content://media/images/7");
        assertTrue(c.onShowFileChooser(a.web, cb, null));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);
        c.onShowFileChooser(a.web, cb, null);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent cam = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT), got[0][0]);
        assertEquals("com.syviria.studentsdine.files", got[0][0].getAuthority());
        c.onShowFileChooser(a.web, cb, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(a).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test public void grantsPageMicAndCamera() {
        start();
        String[] asked = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        List<Object> got = new ArrayList<>();
        for (String o : new String[]{SHOP, "https://ads.example/"})
            web.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(o); }
                public String[] getResources() { return asked; }
                public void grant(String[] r) { got.add(r); }
                public void deny() { got.add(o); }
            });
        idle();
        assertEquals(Arrays.asList(asked, "https://ads.example/"), got);
    }

    @Test public void pushesTokenToPage() throws Exception {
        start();
        idle();
        String t = a.getSharedPreferences("sd", 0).getString("fcm", "");
        assertEquals(t, page.getToken());
        web.getWebViewClient().onPageFinished(a.web, SHOP);
        awaitJs("window.onFcmToken&&window.onFcmToken('" + t + "')");
        assertFalse(t.isEmpty());
    }

    @Test public void keepsScreenOnAndTellsVersion() {
        start();
        int on = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        page.keepAwake(true);
        idle();
        assertEquals(on, a.getWindow().getAttributes().flags & on);
        page.keepAwake(false);
        idle();
        assertEquals(0, a.getWindow().getAttributes().flags & on);
        assertEquals("1.0.14", page.version());
    }

    @Test public void updateCheckAboveVersion14() throws Exception {
        String[] json = {"{\"code\":14,\"url\":\"https://dl.example/sd.apk\",\"note\":\"v15\"}"};
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/downloads/app-version.json", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(json[0].getBytes());
            x.close();
            json[0] = json[0].replace("14", "15");
        });
        s.start();
        String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/admin/";
        start(null, url);
        start(null, url);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        s.stop(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("v15", shadowOf(d).getMessage().toString());
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://dl.example/sd.apk", opened());
    }

    @Test public void backAndLifecycle() {
        ActivityController<MainActivity> c = start();
        web.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        c.pause();
        assertTrue(web.wasOnPauseCalled());
        c.resume();
        assertTrue(web.wasOnResumeCalled());
        web.setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    BluetoothDevice pairPrinter(boolean on) {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(ADDR);
        shadowOf(d).setName("POS-80");
        shadowOf(bt).setBondedDevices(Collections.singleton(d));
        shadowOf(bt).setEnabled(on);
        return d;
    }

    @Test public void choosesPrinterFromList() throws Exception {
        start();
        pairPrinter(true);
        JSONObject p = new JSONArray(page.printers()).getJSONObject(0);
        assertEquals("POS-80", p.getString("name"));
        assertFalse(page.hasPrinter());
        page.setPrinter(p.getString("addr"), 80);
        assertTrue(page.hasPrinter());
        assertEquals("{\"addr\":\"" + ADDR + "\",\"mm\":80}", page.printerInfo());
    }

    void print() throws Exception {
        page.printHtml("<p>Order 5</p>");
        idle();
        BtPrinter p = a.printer();
        if (p.page != null) shadowOf(p.page).getWebViewClient().onPageFinished(p.page, null);
    }

    @Test public void printsReceiptAsEscPosRaster() throws Exception {
        start();
        BluetoothDevice d = pairPrinter(true);
        page.setPrinter(ADDR, 58);
        print();
        assertEquals("<p>Order 5</p>", shadowOf(a.printer().page).getLastLoadDataWithBaseURL().data);
        awaitJs("window.onPrintResult&&window.onPrintResult(\"\")");
        InputStream sink = shadowOf(d.createRfcommSocketToServiceRecord(BtPrinter.SPP)).getOutputStreamSink();
        byte[] head = sink.readNBytes(10);
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0}, Arrays.copyOf(head, 8));
        byte[] rest = sink.readNBytes(48 * ((head[8] & 0xFF) + (head[9] << 8)) + 4);
        assertArrayEquals(BtPrinter.CUT, Arrays.copyOfRange(rest, rest.length - 4, rest.length));
    }

    @Test public void printErrorsReachThePage() throws Exception {
        start();
        pairPrinter(false);
        print();
        awaitJs("window.onPrintResult&&window.onPrintResult(\"প্রিন্টার বাছাই করা হয়নি\")");
        page.setPrinter(ADDR, 80);
        print();
        awaitJs("window.onPrintResult&&window.onPrintResult(\"ব্লুটুথ চালু নেই\")");
    }

    @Test public void rasterSetsOneBitPerBlackPixel() {
        Bitmap b = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        b.setPixel(0, 0, Color.BLACK);
        b.setPixel(9, 1, Color.BLACK);
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0x80, 0, 0, 0x40}, BtPrinter.raster(b));
    }
}
