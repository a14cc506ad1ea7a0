/*
 * Wraps one shop website in a full-screen WebView, keeping same-host pages in the app and sending
 * every other scheme or host to the system. The WebView clients route navigation through
 * handleUrl, show or hide the offline panel from main-frame errors, and pass page file pickers and
 * media permission requests to the activity. Pages call back through the SDApp bridge for
 * Bluetooth printing, screen wake and the push token. The token is stored in preferences and
 * pushed into the page both when it arrives and after each page finishes. On start the app also
 * asks for its runtime permissions and checks a JSON file on the site for a newer build.
 */
package com.syviria.studentsdine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * The shop host is derived from this value, relative intent paths are resolved against it, and
     * the update check strips a trailing admin/ from it.
     */
    String startUrl = "https://canteen-app.example/";   // <-- আপনার দোকানের URL

    /**
     * Request codes that tell the permission request and the file chooser result apart.
     */
    static final int REQ_PERMS = 11, REQ_FILE = 12;
    String host;
    WebView web;
    View offline;
    /**
     * Callback of the page's open file chooser, or null; only one is kept and it is cleared once
     * answered.
     */
    ValueCallback<Uri[]> fileCb;
    /**
     * Output file of the latest camera intent, used when the camera returns no data URI.
     */
    Uri cameraUri;
    /**
     * Set by a main-frame error so the following onPageFinished leaves the offline panel visible.
     */
    boolean loadFailed;
    /**
     * Created lazily by printer(); use that method rather than this field.
     */
    BtPrinter printer;

    SwipeRefreshLayout swipe;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Lets the WebView draw the whole document rather than only the visible part; it must run
        // before any WebView exists, and a failure is ignored.
        try { WebView.enableSlowWholeDocumentDraw(); } catch (Throwable ignored) {}
        setContentView(R.layout.activity_main);

        // Reference host for handleUrl and for granting page permission requests.
        host = Uri.parse(startUrl).getHost();
        web = findViewById(R.id.web); swipe = findViewById(R.id.swipe); offline = findViewById(R.id.offline);

        createChannel();
        askPermissionsUpFront();            // অ্যাপ ওপেন হওয়ার সাথে সাথেই get prompts

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true); ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(false); ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT); ws.setLoadWithOverviewMode(true); ws.setUseWideViewPort(true);
        // The suffix lets the site detect it is running inside this app.
        ws.setUserAgentString(ws.getUserAgentString() + " StudentsDineApp/1.0.14");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // Pages reach Bridge as window.SDApp.
        web.addJavascriptInterface(new Bridge(), "SDApp");

        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the WebView load because handleUrl has already opened the
            // link elsewhere.
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return handleUrl(r.getUrl());
            }
            // onReceivedError runs before onPageFinished for a failed load, so the flag keeps the
            // offline panel shown and is then reset for the next load.
            public void onPageFinished(WebView v, String u) { swipe.setRefreshing(false); if (!loadFailed) offline.setVisibility(View.GONE); loadFailed = false; pushTokenToPage(); }
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                if (r.isForMainFrame()) { swipe.setRefreshing(false); offline.setVisibility(View.VISIBLE); loadFailed = true; }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams p) {
                return openChooser(cb, p);
            }
            public void onPermissionRequest(PermissionRequest request) {   // shop-এর page যা চায় (mic/camera) সব grant
                // Camera or microphone access is granted only to pages whose origin host equals
                // the shop host; any other origin is denied.
                runOnUiThread(() -> { if (host.equals(request.getOrigin().getHost())) request.grant(request.getResources()); else request.deny(); });
            }
        });
        // Downloads are not saved in-app; the URL goes to whatever app handles it, and failures
        // are ignored.
        web.setDownloadListener((url, ua, cd, mime, len) -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
        });

        swipe.setColorSchemeColors(0xFFFFA21F);
        swipe.setProgressBackgroundColorSchemeColor(0xFF16100B);
        swipe.setOnRefreshListener(() -> web.reload());
        findViewById(R.id.retry).setOnClickListener(v -> load());

        // The token arrives asynchronously and may come before or after the first page; both paths
        // call pushTokenToPage.
        fetchFcmToken();   // token পেলে page-এ পাঠায়
        load();
        checkUpdate();
    }

    void load() {
        String target = (getIntent()!=null && getIntent().getStringExtra("url")!=null)
                ? getIntent().getStringExtra("url") : startUrl;
        // A path such as /menu is joined to the start URL after its last path segment is removed;
        // with a start URL ending in a slash, only that slash is dropped before /menu is appended.
        if (target.startsWith("/")) target = startUrl.replaceAll("(?<!/)/[^/]*$", "") + target;
        // A target on another host or scheme is opened externally and the WebView falls back to
        // the start URL.
        if (!target.equals(startUrl) && handleUrl(Uri.parse(target))) target = startUrl;   // অন্য ডোমেইন → সিস্টেম ব্রাউজার/অ্যাপ
        offline.setVisibility(online()?View.GONE:View.VISIBLE);
        web.loadUrl(target);
    }
    boolean online() {
        try { ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
              // Any failure reading connectivity counts as online so the page still loads.
              NetworkInfo n=cm.getActiveNetworkInfo(); return n!=null && n.isConnected(); } catch(Exception e){ return true; }
    }

    /** অ্যাপের restaurant-এর ডোমেইন ইন-অ্যাপ; বাকি সব = সিস্টেম ব্রাউজার/অ্যাপ */
    boolean handleUrl(Uri u) {
        String scheme = u.getScheme()==null?"":u.getScheme();
        // Non-web schemes such as tel: or WhatsApp links always leave the app.
        if (!scheme.equals("http") && !scheme.equals("https")) { openExternal(u); return true; }   // wa.me, tel: …
        if (u.getHost()==null || !u.getHost().equals(host)) { openExternal(u); return true; }
        return false;   // same host → in-app
    }
    void openExternal(Uri u) { try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException ignored) {} }

    // --- permissions: সব একবারে, অ্যাপ ওপেন হওয়ার সাথে সাথেই ---
    void askPermissionsUpFront() {
        List<String> need = new ArrayList<>();
        need.add(Manifest.permission.CAMERA);
        // From API 33 notifications need a runtime grant and image reads use READ_MEDIA_IMAGES;
        // from API 31 Bluetooth connect and scan are runtime permissions.
        if (Build.VERSION.SDK_INT >= 33) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
            need.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else need.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT >= 31) {
            need.add(Manifest.permission.BLUETOOTH_CONNECT);
            need.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        List<String> todo = new ArrayList<>();
        // Only permissions not yet granted are requested, so the dialog does not appear once all
        // are granted.
        for (String p : need) if (ContextCompat.checkSelfPermission(this,p) != PackageManager.PERMISSION_GRANTED) todo.add(p);
        if (!todo.isEmpty()) ActivityCompat.requestPermissions(this, todo.toArray(new String[0]), REQ_PERMS);
    }

    // --- photo chooser ---
    boolean openChooser(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams p) {
        // An earlier pending callback is answered with null so that page request ends as cancelled
        // before the new one replaces it.
        if (fileCb != null) fileCb.onReceiveValue(null); fileCb = cb;
        Intent file = new Intent(Intent.ACTION_GET_CONTENT); file.addCategory(Intent.CATEGORY_OPENABLE); file.setType("image/*");
        Intent cam = null;
        try {
            File dir = new File(getExternalCacheDir(), "photos"); dir.mkdirs();
            File img = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
            // The FileProvider content URI lets the camera app write the photo into this app's
            // external cache.
            cameraUri = FileProvider.getUriForFile(this, getPackageName()+".files", img);
            cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // When the page asks for capture, the camera opens directly and the gallery chooser is
            // skipped.
            if (p != null && p.isCaptureEnabled()) { startActivityForResult(cam, REQ_FILE); return true; }
        } catch (Exception ignored) { cam = null; }
        Intent chooser = Intent.createChooser(file, "ছবি বাছাই করুন");
        if (cam != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cam});
        try { startActivityForResult(chooser, REQ_FILE); return true; }
        catch (Exception e) { fileCb=null; return false; }
    }
    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        if (req != REQ_FILE || fileCb == null) return;
        Uri[] results = null;
        if (code == RESULT_OK) {
            // A picked file arrives as the data URI; the camera writes to cameraUri and may return
            // no data, so that URI is the fallback. Cancelling sends null.
            if (data != null && data.getData() != null) results = new Uri[]{ data.getData() };
            else if (cameraUri != null) results = new Uri[]{ cameraUri };
        }
        fileCb.onReceiveValue(results); fileCb = null;
    }

    // --- notifications / FCM token -> page ---
    void createChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel ch = new NotificationChannel("orders", "অর্ডার ও অফার", NotificationManager.IMPORTANCE_HIGH);
        ch.enableVibration(true);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }
    void fetchFcmToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(t -> { saveToken(t); pushTokenToPage(); });
        } catch (Throwable ignored) {}
    }
    void saveToken(String t) { getSharedPreferences("sd", MODE_PRIVATE).edit().putString("fcm", t).apply(); }
    String token() { return getSharedPreferences("sd", MODE_PRIVATE).getString("fcm", ""); }
    void pushTokenToPage() {
        // Nothing is sent until a token is stored and the WebView exists.
        String t = token(); if (t.isEmpty() || web == null) return;
        // Single quotes are removed because the token sits inside a single-quoted JS string; the
        // guard ignores pages without onFcmToken.
        web.post(() -> web.evaluateJavascript("window.onFcmToken&&window.onFcmToken('"+t.replace("'","")+"')", null));
    }

    // --- Bluetooth printer ---
    BtPrinter printer() { if (printer==null) printer = new BtPrinter(this); return printer; }

    void toastJs(String msg) {
        // JSONObject.quote makes a valid JS string literal; an empty message means a print
        // succeeded.
        web.post(() -> web.evaluateJavascript("window.onPrintResult&&window.onPrintResult("+JSONObject.quote(msg)+")", null));
    }

    /** JS bridge (window.SDApp) — page থেকে printer ও token */
    class Bridge {
        /**
         * Bridge methods are called from the WebView's JavaScript thread, not the UI thread.
         */
        @JavascriptInterface public String printers() { return printer().list(); }
        @JavascriptInterface public void setPrinter(String address, int mm) { printer().set(address, mm); }
        /**
         * Returns a hand-built JSON object with the saved printer address and paper width.
         */
        @JavascriptInterface public String printerInfo() { BtPrinter.SharedPreferencesHolder h = printer().prefs(); return "{\"addr\":\""+h.addr()+"\",\"mm\":"+h.mm()+"}"; }
        /**
         * An empty saved address means no printer has been chosen.
         */
        @JavascriptInterface public boolean hasPrinter() { return !printer().prefs().addr().isEmpty(); }
        @JavascriptInterface public void printHtml(String html) {
            printer().printHtml(html,
                () -> toastJs(""),
                new BtPrinter.Err() {
                    @Override public void err(String e) { toastJs(e); }
                });
        }
        /**
         * Window flags must change on the UI thread, hence runOnUiThread.
         */
        @JavascriptInterface public void keepAwake(boolean on) { runOnUiThread(() -> { if(on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }); }
        @JavascriptInterface public String getToken() { return token(); }
        @JavascriptInterface public String version() { return "1.0.14"; }
    }

    // --- app update check (downloads/app-version.json) ---
    void checkUpdate() {
        new Thread(() -> {
            try {
                // Network I/O runs on a background thread and every failure is silently dropped.
                String base = startUrl.replaceAll("admin/$", "");
                HttpURLConnection c = (HttpURLConnection) new URL(base + "downloads/app-version.json").openConnection();
                c.setConnectTimeout(6000); c.setReadTimeout(6000);
                if (c.getResponseCode() != 200) return;
                // The \A delimiter makes Scanner return the whole stream as one token.
                String j; try (InputStream in = c.getInputStream()) { j = new Scanner(in).useDelimiter("\\A").next(); }
                JSONObject o = new JSONObject(j);
                int code = o.optInt("code", 0); String url = o.optString("url", ""), note = o.optString("note", "নতুন আপডেট এসেছে");
                // The installed build is treated as 14: a file with code 15 and a URL shows a
                // dialog that cannot be dismissed without tapping, while 14 or lower shows
                // nothing.
                if (code > 14 && !url.isEmpty()) {
                    runOnUiThread(() -> new AlertDialog.Builder(this)
                        .setTitle("নতুন আপডেট").setMessage(note).setCancelable(false)
                        .setPositiveButton("আপডেট করুন", (d,w) -> openExternal(Uri.parse(url))).show());
                }
            } catch (Exception ignored) {}
        }).start();
    }

    // --- নতুন intent-এ url থাকলে সেই page লোড ---
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); if (i.getStringExtra("url")!=null) load(); }
    /**
     * Back goes through the WebView history before leaving the activity.
     */
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    @Override protected void onResume() { super.onResume(); web.onResume(); }
    /**
     * Cookies are flushed to storage so the site session survives the app being paused or killed.
     */
    @Override protected void onPause() { CookieManager.getInstance().flush(); web.onPause(); super.onPause(); }
    @Override protected void onStop() { CookieManager.getInstance().flush(); super.onStop(); }
}
