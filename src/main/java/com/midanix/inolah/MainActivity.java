package com.midanix.inolah;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    // Separate WebView profile for the in-app browser.
    static final String BROWSER_PROFILE = "inolah-browser";
    // Hosts the browser visited, kept on the device so the wipe can erase
    // their cookies and storage too.
    private static final Set<String> NOTED = Collections.synchronizedSet(new HashSet<>());

    /**
     * Records a visited https host once per process: NOTED short-circuits repeat hosts, so
     * preferences are read and written only on a host's first sighting. The persisted set is
     * capped at 500 entries; past that, a new host still enters NOTED but is not saved. It is
     * synchronized because it is also called from shouldInterceptRequest, which WebView runs off
     * the UI thread, and the read-copy-write of the preference set must not interleave.
     */
    static synchronized void noteHost(Context app, String url) {
        try {
            String host = Uri.parse(url).getHost();
            if (host == null || !url.startsWith("https://")) return;
            if (!NOTED.add(host.toLowerCase(Locale.ROOT))) return;
            SharedPreferences sp = app.getSharedPreferences("inolah_browser", MODE_PRIVATE);
            // Copied into a new set because the instance returned by getStringSet must not be
            // modified in place.
            Set<String> hosts = new HashSet<>(sp.getStringSet("hosts", new HashSet<>()));
            if (hosts.size() < 500 && hosts.add(host.toLowerCase(Locale.ROOT))) {
                sp.edit().putStringSet("hosts", hosts).apply();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Near-black brand colour shared by the window, the navigation bar, the dark tab bar and the
     * dApp browser.
     */
    private static final int BG = Color.rgb(11, 11, 13);
    /**
     * Tab order: each index lines up with items, icos and labels here and with the names and icons
     * arrays built in tabBar.
     */
    private static final String[] ROUTES = { "home", "dapps", "kcb", "guard" };
    private View bar;
    private final LinearLayout[] items = new LinearLayout[ROUTES.length];
    /// The dApp browser: opened above everything, closed by its own UI.
    private DappBrowser dapp;
    /**
     * Route of the highlighted tab, restored when a tab must keep its highlight; starts at "home".
     */
    private String last = "home";
    /**
     * Held in memory only, so sound is on again after each launch until the page sends
     * "sound:off".
     */
    private boolean soundOn = true;
    /**
     * Persisted under "light" in the "inolah" preferences so the first paint already has the right
     * theme.
     */
    private boolean light = false;
    private final ImageView[] icos = new ImageView[ROUTES.length];
    private final TextView[] labels = new TextView[ROUTES.length];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so that the bridge created there includes
        // them.
        registerPlugin(InolahBiometricPlugin.class);
        registerPlugin(InolahSignInPlugin.class);
        registerPlugin(InolahCloudBackupPlugin.class);
        registerPlugin(InolahBusPlugin.class);
        registerPlugin(InolahScannerPlugin.class);
        registerPlugin(InolahSyncFilePlugin.class);
        registerPlugin(InolahAutofillPlugin.class);
        super.onCreate(savedInstanceState);
        // Dark bars, matching the brand: no white flash at the edges.
        getWindow().setStatusBarColor(BG);
        getWindow().getDecorView().setBackgroundColor(BG);
        getWindow().setNavigationBarColor(BG);
        // Light-appearance flags off means the status and navigation bar icons are drawn light on
        // the dark bars.
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView())
                .setAppearanceLightNavigationBars(false);
        WebView webView = getBridge().getWebView();
        webView.setBackgroundColor(BG);
        // Bus from the app's own page only (https://localhost, main frame).
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(webView, "inolahNativeBus",
                Collections.singleton("https://localhost"),
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    // Messages from subframes or without a data string are dropped before any
                    // parsing.
                    if (!isMainFrame || message == null || message.getData() == null) return;
                    try {
                        // Expects JSON such as {"k":"signal","v":"sound:off"}, which becomes
                        // busMessage("signal", "sound:off"); missing keys arrive as empty strings,
                        // and invalid JSON is ignored.
                        JSONObject msg = new JSONObject(message.getData());
                        busMessage(msg.optString("k", ""), msg.optString("v", ""));
                    } catch (Exception ignored) {}
                });
        }
        ViewGroup root = findViewById(android.R.id.content);
        light = getSharedPreferences("inolah", MODE_PRIVATE).getBoolean("light", false);
        // A light theme gets a light page background at once, so a dark WebView does not flash
        // before the page paints.
        if (light) webView.setBackgroundColor(Color.rgb(245, 245, 246));
        // The tab bar is created hidden: the page shows it through the bridge bus.
        bar = tabBar(webView);
        bar.setVisibility(View.GONE);
        root.addView(bar);
        // Only the light theme needs repainting here; the dark colours were already applied above.
        if (light) paintBars();
        // App Links to pay/contact pages: only exact two-segment capability
        // paths are accepted and handed to the page as a route.
        openLink(getIntent(), 24);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Links delivered to an already running activity go through the same validation and retry
        // budget.
        openLink(intent, 24);
    }

    private void openLink(Intent intent, int retriesLeft) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
        Uri data = intent.getData();
        // The host is compared lower-cased, so "INOLAH.COM" is accepted.
        String authority = data.getHost() == null ? "" : data.getHost().toLowerCase(Locale.ROOT);
        List<String> segments = data.getPathSegments();
        if (!"https".equals(data.getScheme()) ||
            !(authority.equals("inolah.com") || authority.equals("www.inolah.com")) ||
            segments.size() != 2) return;
        String type = segments.get(0);
        String capability = segments.get(1);
        if ((!type.equals("pay") && !type.equals("c")) ||
            !capability.matches("^[A-Za-z0-9_-]{10,7000}$")) return;
        String route = "#/" + (type.equals("pay") ? "pay/" : "contacts/add/") + capability;
        WebView view = getBridge() == null ? null : getBridge().getWebView();
        if (view == null) return;
        // The script sets the hash only when the document has loaded and the page has defined
        // __inolahTab; otherwise it answers 'wait' and leaves the location alone.
        view.evaluateJavascript(
            "(document.readyState === 'complete' && window.__inolahTab) ? (location.hash = '" + route + "', 'ok') : 'wait'",
            value -> {
                // evaluateJavascript returns JSON, so the string ok arrives with its quotes. With
                // 24 retries every 500 ms, a link is tried 25 times over about 12 seconds and then
                // dropped.
                if (!"\"ok\"".equals(value) && retriesLeft > 0) {
                    view.postDelayed(() -> openLink(intent, retriesLeft - 1), 500);
                }
            });
    }

    /**
     * Converts density-independent pixels to rounded device pixels; for example 56 dp at density
     * 2.75 gives 154 px.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()
        ));
    }

    /**
     * Builds the four-cell tab bar, filling icos, labels and items, which paintBars, onSignal and
     * select read later. Only the Home label follows a French locale here; all labels can be
     * replaced later by a "labels:" signal. Each cell calls the page's __inolahTab with its route
     * and moves the highlight.
     */
    private View tabBar(WebView web) {
        boolean fr = Locale.getDefault().getLanguage().equals("fr");
        String[] names = { fr ? "Accueil" : "Home", "Explorer", "KCB", "Guard" };
        int[] icons = {
            R.drawable.ic_tab_home, R.drawable.ic_tab_dapps,
            R.drawable.ic_tab_kcb, R.drawable.ic_tab_guard
        };
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Slightly translucent: alpha 235 of 255 over the page.
        row.setBackgroundColor(Color.argb(235, 11, 11, 13));
        row.setElevation(dp(6));
        for (int i = 0; i < ROUTES.length; i++) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            ImageView ico = new ImageView(this);
            ico.setImageResource(icons[i]);
            icos[i] = ico;
            cell.addView(ico, new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView label = new TextView(this);
            label.setText(names[i]);
            label.setTextSize(11);
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            labels[i] = label;
            cell.addView(label);
            // Copy of the loop index so each click lambda keeps its own tab.
            final int j = i;
            cell.setOnClickListener(v -> {
                tapFeedback(v);
                // The && guard avoids a script error while the page has not defined __inolahTab
                // yet.
                web.evaluateJavascript(
                    "window.__inolahTab && window.__inolahTab('" + ROUTES[j] + "')", null
                );
                // Settings stays inside the WebApp: the last tab keeps its highlight.
                if (ROUTES[j].equals("settings")) select(last);
                else select(last = ROUTES[j]);
            });
            items[i] = cell;
            // Zero width with weight 1 gives the four cells equal shares of the row.
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Home starts highlighted at full opacity; the other tabs are dimmed to half.
        select("home");
        // A hidden Guard tab stays hidden across relaunches.
        if (getSharedPreferences("inolah", MODE_PRIVATE).getBoolean("guardHidden", false))
            for (int i = 0; i < ROUTES.length; i++)
                if (ROUTES[i].equals("guard")) items[i].setVisibility(View.GONE);
        // The content root is a FrameLayout, so bottom gravity pins the 56 dp bar to the screen's
        // bottom edge.
        row.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(56), Gravity.BOTTOM
        ));
        // Edge-to-edge: match the real navigation bar (gesture or buttons).
        ViewCompat.setOnApplyWindowInsetsListener(row, (v, insets) -> {
            // Bottom inset of the system navigation bar: larger with three-button navigation than
            // with gestures.
            int nav = insets.getInsets(
                WindowInsetsCompat.Type.navigationBars()
            ).bottom;
            // The padding keeps icons and labels above the system bar while the bar's background
            // runs under it.
            v.setPadding(0, 0, 0, nav);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // The height grows by the inset so the tab area stays 56 dp. The page value divides
            // pixels by density: a 132 px inset at density 2.75 is sent as "48.0px".
            lp.height = dp(56) + nav;
            v.setLayoutParams(lp);
            // The page gets the navigation bar height as --android-nav, in CSS pixels.
            web.evaluateJavascript(
                "document.documentElement.style.setProperty('--android-nav','"
                + (nav / getResources().getDisplayMetrics().density) + "px')",
                null
            );
            // Insets are returned unconsumed so other views still receive them.
            return insets;
        });
        return row;
    }

    /**
     * Handles "signal" strings from the page: label text, Guard tab visibility, tap feedback,
     * sound on or off, theme, and a notification chime. Unknown values fall through the switch and
     * do nothing.
     */
    private void onSignal(String value) {
        if (value == null) return;
        if (value.startsWith("labels:")) {
            try {
                // Seven characters skip the "labels:" prefix; e.g.
                // labels:["Accueil","Explorer","KCB","Garde"] renames the tabs in ROUTES order.
                // Extra entries are ignored, a shorter array leaves the remaining labels as they
                // were, and an error stops the loop after the labels already set.
                JSONArray a = new JSONArray(value.substring(7));
                for (int i = 0; i < ROUTES.length && i < a.length(); i++) {
                    if (labels[i] != null) labels[i].setText(a.getString(i));
                }
            } catch (Exception ignored) {}
            return;
        }
        if (value.equals("guard:on") || value.equals("guard:off")) {
            // Any value other than these two exact strings skips this block.
            boolean on = value.equals("guard:on");
            // Persisted so the tab state is right from the first paint.
            getSharedPreferences("inolah", MODE_PRIVATE).edit().putBoolean("guardHidden", !on).apply();
            for (int i = 0; i < ROUTES.length; i++)
                if (ROUTES[i].equals("guard") && items[i] != null)
                    items[i].setVisibility(on ? View.VISIBLE : View.GONE);
            return;
        }
        switch (value) {
            case "tap": tapFeedback(getWindow().getDecorView()); break;
            case "sound:on": soundOn = true; break;
            case "sound:off": soundOn = false; break;
            case "mode:light":
            case "mode:dark":
                // Both values share one branch: the flag is saved, then paintBars repaints the
                // bars, icons and backgrounds.
                light = value.equals("mode:light");
                getSharedPreferences("inolah", MODE_PRIVATE)
                    .edit().putBoolean("light", light).apply();
                paintBars();
                break;
            case "chime":
                if (soundOn) try {
                    // Plays the device's default notification sound; skipped while sound is off,
                    // and a missing ringtone or a playback error is ignored.
                    Ringtone r = RingtoneManager.getRingtone(
                        this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    if (r != null) r.play();
                } catch (Exception ignored) {}
                break;
        }
    }

    /// Click feedback: a soft tick and a light vibration.
    private void tapFeedback(View v) {
        // The click sound depends on soundOn, at volume 0.6; the vibration below plays either way.
        if (soundOn) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) am.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.6f);
        }
        v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    /**
     * Applies the theme in `light` to the tab bar, its icons and labels, the window, the
     * navigation bar and the bridge WebView. Light uses an off-white background with BG as
     * foreground; dark uses BG with white. Null checks let it run before the bar or the bridge
     * exist.
     */
    private void paintBars() {
        int bg = light ? Color.rgb(250, 250, 251) : BG;
        int fg = light ? BG : Color.WHITE;
        if (bar != null)
            bar.setBackgroundColor(light ? Color.argb(240, 255, 255, 255) : Color.argb(235, 11, 11, 13));
        for (int i = 0; i < ROUTES.length; i++) {
            // A colour filter tints the icon drawables, so the same resources serve both themes.
            if (icos[i] != null) icos[i].setColorFilter(fg);
            if (labels[i] != null) labels[i].setTextColor(fg);
        }
        getWindow().getDecorView().setBackgroundColor(bg);
        getWindow().setNavigationBarColor(bg);
        if (getBridge() != null && getBridge().getWebView() != null)
            getBridge().getWebView().setBackgroundColor(bg);
        WindowInsetsControllerCompat c =
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // With light true the system draws dark icons on the light bars, and the reverse in dark
        // mode.
        c.setAppearanceLightStatusBars(light);
        c.setAppearanceLightNavigationBars(light);
    }

    /**
     * Highlights by opacity: the matching tab at 1, the others at 0.5. A route matching no tab,
     * such as "" from "#/me", dims all four. items is read without null checks, so this needs
     * tabBar to have run.
     */
    private void select(String route) {
        for (int i = 0; i < ROUTES.length; i++) {
            items[i].setAlpha(ROUTES[i].equals(route) ? 1f : 0.5f);
        }
    }

    /// Messages from the page's bridge bus.
    void busMessage(String k, String v) {
        if (k == null || v == null) return;
        if (k.equals("route")) route(v);
        else if (k.equals("signal")) onSignal(v);
        else if (k.equals("dapp")) dappCommand(v);
    }

    /**
     * Maps a hash to a tab and decides the bar's visibility. Examples: "#/kcb/x" lights KCB,
     * "#/contacts/add/…" lights Guard, "#/me" dims every tab, and anything unmatched, null
     * included, lights Home. "#/welcome…" still selects Home but hides the bar.
     */
    private void route(String hash) {
        boolean sheet = hash != null && hash.startsWith("#/sheet");
        boolean hide = sheet || (hash != null && hash.startsWith("#/welcome"));
        String route = "home";
        if (hash != null) {
            if (hash.startsWith("#/me")) route = "";
            else if (hash.startsWith("#/kcb")) route = "kcb";
            else if (hash.startsWith("#/dapps")) route = "dapps";
            else if (hash.startsWith("#/guard") || hash.startsWith("#/contacts")) route = "guard";
        }
        // Sheets keep the current tab lit; sheets and the welcome screen hide the bar.
        if (!sheet) { last = route; select(route); }
        // The bar is shown again for any hash other than a sheet or the welcome screen, which is
        // how it first appears after being created hidden.
        if (bar != null) bar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs a browser command sent as JSON with a "cmd" field plus its arguments. The browser is
     * created on the first "open"; every other command except "clear" does nothing until then. A
     * parse or runtime error anywhere drops the command.
     */
    private void dappCommand(String v) {
        try {
            JSONObject o = new JSONObject(v);
            String cmd = o.optString("cmd");
            ViewGroup parent = findViewById(android.R.id.content);
            switch (cmd) {
                case "open": {
                    String url = o.optString("url");
                    // Only https URLs open; anything else is ignored before the browser is
                    // created.
                    if (!url.startsWith("https://")) break;
                    if (dapp == null) dapp = new DappBrowser(this, getBridge().getWebView());
                    // showIn comes before load so the sheet is attached, or its closing slide
                    // cancelled, before the page is chosen or created.
                    dapp.showIn(parent);
                    dapp.load(url);
                    break;
                }
                case "hide":
                    // Steps the sheet aside, leaving its pages alive; "show" brings it back.
                    if (dapp != null) dapp.aside(true);
                    break;
                case "show":
                    if (dapp != null) dapp.aside(false);
                    break;
                case "clear": {
                    if (dapp != null) dapp.closeAll();
                    // Destroys every browser page first, then clears the bridge WebView's cache,
                    // disk files included.
                    getBridge().getWebView().clearCache(true);
                    JSONArray a = o.optJSONArray("origins");
                    // With a separate browser profile, wipe its cookies,
                    // storage and cache.
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
                        try {
                            Profile p = ProfileStore
                                .getInstance().getProfile(BROWSER_PROFILE);
                            if (p != null) {
                                p.getCookieManager().removeAllCookies(null);
                                p.getWebStorage().deleteAllData();
                            }
                        } catch (Exception ignored) {}
                        // The profile's cache is cleared through a WebView bound to it.
                        try {
                            // A throwaway WebView is bound to the profile right after
                            // construction, before any other use, only to reach that profile's
                            // cache, and is destroyed at once.
                            WebView w = new WebView(this);
                            WebViewCompat.setProfile(w, BROWSER_PROFILE);
                            w.clearCache(true);
                            w.destroy();
                        } catch (Exception ignored) {}
                    }
                    List<String> origins = new ArrayList<>();
                    // Origins sent by the page come first, followed by every recorded host as an
                    // https origin.
                    for (int i = 0; a != null && i < a.length(); i++) origins.add(a.optString(i, ""));
                    // Every host the browser visited too: dApp origins can be
                    // off-list, and the button must erase them as well.
                    SharedPreferences bsp = getSharedPreferences("inolah_browser", MODE_PRIVATE);
                    for (String h : bsp.getStringSet("hosts", new HashSet<>()))
                        origins.add("https://" + h);
                    // The recorded list is emptied and NOTED cleared before the deletion loop,
                    // which works on its own copy, so later visits are recorded afresh.
                    bsp.edit().remove("hosts").apply();
                    NOTED.clear();
                    // The default-profile cookie manager and web storage; the separate browser
                    // profile was wiped above.
                    CookieManager cm = CookieManager.getInstance();
                    for (int i = 0; i < origins.size(); i++) {
                        String url = origins.get(i);
                        String host = Uri.parse(url).getHost();
                        host = (host == null) ? "" : host.toLowerCase(Locale.ROOT);
                        // Only https origins outside localhost and inolah.com
                        // have their cookies and storage erased.
                        if (!url.startsWith("https://") || host.isEmpty() ||
                            host.equals("localhost") || host.endsWith(".localhost") ||
                            host.equals("127.0.0.1") || host.equals("[::1]") ||
                            host.equals("inolah.com") || host.endsWith(".inolah.com")) continue;
                        WebStorage.getInstance().deleteOrigin(url);
                        // getCookie returns only "name=value" pairs, without path or domain, so
                        // each cookie is expired by writing it again at guessed paths and domains.
                        String cookies = cm.getCookie(url);
                        if (cookies == null) continue;
                        String domain = Uri.parse(url).getHost();
                        // For each cookie name, 7 paths × 3 forms (host-only, Domain=host,
                        // Domain=.host) give 21 writes with Max-Age=0; a cookie is expired only
                        // when one of these forms matches how it was set.
                        String[] paths = { "/", "/app", "/en", "/fr", "/api", "/account", "/swap" };
                        for (String c : cookies.split(";")) {
                            String name = c.split("=", 2)[0].trim();
                            if (name.isEmpty()) continue;
                            for (String p : paths) {
                                cm.setCookie(url, name + "=; Max-Age=0; Path=" + p);
                                if (domain != null) {
                                    cm.setCookie(url, name + "=; Max-Age=0; Path=" + p + "; Domain=" + domain);
                                    cm.setCookie(url, name + "=; Max-Age=0; Path=" + p + "; Domain=." + domain);
                                }
                            }
                        }
                    }
                    // Flushes the cookie changes to persistent storage.
                    cm.flush();
                    break;
                }
                case "fav":
                    if (dapp != null) dapp.setFav(o.optBoolean("on", false));
                    break;
                case "pages": // the Explorer's thumbnail grid, like Chrome
                    if (dapp != null) {
                        dapp.showIn(parent); // reopen it if hidden or closed
                        dapp.openGrid();
                    }
                    break;
                case "conn":
                    // With an origin, the dot changes only if that origin is still the current
                    // page's; a null origin applies to whichever page is on screen.
                    if (dapp != null)
                        dapp.setConn(o.optBoolean("on", false),
                                o.isNull("origin") ? null : o.optString("origin", null));
                    break;
                // Replies go back only to the page that asked, checked by origin.
                case "reply":
                    if (dapp != null) {
                        // Builds {"type":"reply","id":…} with "error" when present, otherwise
                        // "result", which is JSON null when absent.
                        JSONObject r = new JSONObject().put("type", "reply").put("id", o.opt("id"));
                        if (o.has("error")) r.put("error", o.get("error"));
                        else r.put("result", o.has("result") ? o.get("result") : JSONObject.NULL);
                        // A missing origin becomes null, and deliver then sends to the stored
                        // proxy without comparing origins.
                        dapp.deliver(r.toString(), o.optString("origin", null));
                    }
                    break;
                // Events only reach the page that is on screen, same origin.
                case "event":
                    if (dapp != null) {
                        JSONObject ev = new JSONObject()
                            .put("type", "event")
                            .put("event", o.optString("event"))
                            .put("data", o.has("data") ? o.get("data") : JSONObject.NULL);
                        // The event envelope is {"type":"event","event":…,"data":…}, with data
                        // JSON null when absent.
                        dapp.deliver(ev.toString(), o.isNull("origin") ? null : o.optString("origin", null));
                    }
                    break;
                case "siteMenu":
                    if (dapp != null) dapp.showSiteMenu(o);
                    break;
            }
        } catch (Exception ignored) {}
    }

    /// Full in-browser navigation: back inside the dApp before the app.
    @Override
    public void onBackPressed() {
        // Back goes to the browser only while it is attached and not stepped aside. When it has
        // nothing to go back to, the sheet is hidden, not destroyed.
        if (dapp != null && dapp.getParent() != null && !dapp.stepped) {
            // back() consumes the press when it closes the grid or steps back in history;
            // otherwise the sheet slides away with its pages kept.
            if (!dapp.back()) dapp.close();
            return;
        }
        // A browser that is detached, stepped aside or never created leaves the press to the
        // bridge activity.
        super.onBackPressed();
    }

    /// In-app browser for dApps: https pages only, one WebView per page.
    static final class DappBrowser extends FrameLayout {
        /**
         * The app's own WebView: target of every script call the browser makes and the page that
         * answers provider requests.
         */
        private final WebView app;
        private final Activity act;
        private final FrameLayout box;
        private final TextView title;
        private final TextView star, who, tabs;
        private final View dot;
        /**
         * Pages in grid order; cur indexes it and is -1 when no page is selected.
         */
        private final ArrayList<WebView> pages = new ArrayList<>();
        /**
         * Latest thumbnail per page, removed together with its page.
         */
        private final HashMap<WebView, Bitmap> thumbs = new HashMap<>();
        private int cur = -1;
        /**
         * Grid overlay while it is open, null otherwise; back() and load test it.
         */
        private View grid;
        private final LinearLayout main;
        private final boolean fr;

        /**
         * Builds the sheet: a vertical column holding the 52 dp top bar and the page box below it.
         * The 20 dp elevation puts it above the 6 dp tab bar, and being clickable keeps taps on
         * its empty areas from reaching the app underneath.
         */
        DappBrowser(Activity act, WebView app) {
            super(act);
            fr = Locale.getDefault().getLanguage().equals("fr");
            // These flags are declared further down but initialised here, before any listener can
            // read them.
            closing = false;
            stepped = false;
            this.app = app;
            this.act = act;
            setBackgroundColor(BG);
            setElevation(dp(act, 20));
            setClickable(true);
            setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            setFitsSystemWindows(true);
            main = new LinearLayout(act);
            main.setOrientation(LinearLayout.VERTICAL);
            addView(main, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            LinearLayout top = new LinearLayout(act);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setBackgroundColor(BG);
            top.setPadding(dp(act, 8), 0, dp(act, 8), 0);
            TextView close = button(act, "\u2715", fr ? "Fermer" : "Close");
            close.setOnClickListener(v -> close());
            title = new TextView(act);
            title.setTextColor(Color.WHITE);
            title.setTextSize(15);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            TextView reload = button(act, "\u21BB", fr ? "Recharger" : "Reload");
            // Reloads only the page on screen; nothing happens without one.
            reload.setOnClickListener(v -> { WebView w = web(); if (w != null) w.reload(); });
            star = button(act, "\u2606", "Mes applis"); // star = toggle "Mes applis"
            // Asks the app to toggle the current site in "Mes applis", passing origin and title;
            // the app answers with a "fav" command that calls setFav.
            star.setOnClickListener(v -> callApp("__inolahFavTap", true));
            who = button(act, "\u25ce", fr ? "Connexion" : "Connection");
            // Asks the app for the current site's connection state; the app may answer with
            // "siteMenu" or "conn".
            who.setOnClickListener(v -> callApp("__inolahSiteState", false));
            // "Pages": the tab grid, like Chrome. The button says how many.
            tabs = button(act, "\u29c9", "Pages");
            tabs.setTextSize(15);
            tabs.setOnClickListener(v -> openGrid());
            // The connection indicator wears the dot; the icon stays calm.
            FrameLayout whoBox = new FrameLayout(act);
            whoBox.addView(who, new FrameLayout.LayoutParams(dp(act, 36), dp(act, 36)));
            dot = new View(act);
            GradientDrawable dd = new GradientDrawable();
            dd.setShape(GradientDrawable.OVAL);
            dd.setColor(Color.rgb(61, 214, 140));
            // A 1.5 dp ring in the bar colour separates the green dot from the icon beneath it.
            dd.setStroke(dp(act, 1.5f), BG);
            dot.setBackground(dd);
            dot.setVisibility(View.GONE);
            FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dp(act, 9), dp(act, 9));
            dotParams.topMargin = dp(act, 3);
            dotParams.rightMargin = dp(act, 3);
            dotParams.gravity = Gravity.TOP | Gravity.END;
            whoBox.addView(dot, dotParams);
            // Left to right: close, title, connection, favourite, pages, reload.
            // Weight belongs to the title only, so the icons stay together on the right.
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dp(act, 36), dp(act, 36));
            // whoBox uses these params; the other icons get copies carrying the same 36 dp size
            // and 6 dp left margin.
            iconParams.leftMargin = dp(act, 6);
            top.addView(close, new LinearLayout.LayoutParams(dp(act, 36), dp(act, 36)));
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, dp(act, 52), 1);
            titleParams.leftMargin = dp(act, 6);
            top.addView(title, titleParams);
            top.addView(whoBox, iconParams);
            top.addView(star, new LinearLayout.LayoutParams(iconParams));
            top.addView(tabs, new LinearLayout.LayoutParams(iconParams));
            top.addView(reload, new LinearLayout.LayoutParams(iconParams));
            main.addView(top, new LinearLayout.LayoutParams(
                MATCH_PARENT, dp(act, 52)));
            // The pages of the session occupy this space, one layered per tab.
            box = new FrameLayout(act);
            // Zero height with weight 1 makes the page box take all the height below the top bar.
            main.addView(box, new LinearLayout.LayoutParams(
                MATCH_PARENT, 0, 1));
        }

        // A round, clearly touchable button with a press animation.
        private static TextView button(Context ctx, String glyph, String label) {
            TextView b = new TextView(ctx);
            b.setText(glyph);
            b.setTextColor(Color.WHITE);
            b.setTextSize(17);
            b.setGravity(Gravity.CENTER);
            b.setContentDescription(label);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Color.argb(26, 255, 255, 255));
            b.setBackground(bg);
            // On press the button shrinks to 88% in 80 ms and its fill brightens from alpha 26 to
            // 56; release or cancel restores both in 140 ms. Returning false leaves the event to
            // the click listener.
            b.setOnTouchListener((v, e) -> {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    v.animate().scaleX(.88f).scaleY(.88f).setDuration(80).start();
                    bg.setColor(Color.argb(56, 255, 255, 255));
                } else if (e.getAction() == MotionEvent.ACTION_UP
                    || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                    bg.setColor(Color.argb(26, 255, 255, 255));
                }
                return false;
            });
            return b;
        }

        /**
         * Current page, or null when cur is -1 or past the end after pages were removed.
         */
        private WebView web() {
            return (cur >= 0 && cur < pages.size()) ? pages.get(cur) : null;
        }

        private void callApp(String fn, boolean withTitle) {
            WebView w = web();
            if (w == null) return;
            String origin = originOf(w.getUrl());
            if (origin == null) return;
            JSONArray args = new JSONArray().put(origin);
            if (withTitle) args.put(w.getTitle() == null ? "" : w.getTitle());
            app.evaluateJavascript(
                "window." + fn + " && window." + fn + ".apply(null, " + args + ")", null);
        }

        // One page of the session, born with the HTTPS guards and the
        // provider, reporting everything back with its own origin.
        private WebView makePage() {
            // setProfile below comes right after construction, because the profile must be set
            // before the WebView is used.
            WebView w = new WebView(act);
            // Pages use the separate browser profile where the system supports it;
            // otherwise they share the default profile.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
                try {
                    // If the profile cannot be created or set, the exception is ignored and the
                    // page uses the default profile.
                    ProfileStore.getInstance()
                        .getOrCreateProfile(BROWSER_PROFILE);
                    WebViewCompat.setProfile(w, BROWSER_PROFILE);
                } catch (Exception ignored) {}
            }
            w.setBackgroundColor(BG);
            w.getSettings().setJavaScriptEnabled(true);
            w.getSettings().setDomStorageEnabled(true);
            // No popup windows.
            w.getSettings().setSupportMultipleWindows(false);
            w.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                    String scheme = r.getUrl().getScheme();
                    if (r.isForMainFrame())
                        return !"https".equals(scheme) && !"about:blank".equals(r.getUrl().toString());
                    return !"https".equals(scheme) && !"about".equals(scheme)
                        && !"blob".equals(scheme) && !"data".equals(scheme);
                }
                @Override
                public void onPageFinished(WebView v, String url) {
                    // Pages finishing in the background do not touch the top bar; only the page on
                    // screen refreshes it.
                    if (v == web()) shown();
                }

                // Record the hosts we browsed, so the wipe button can erase
                // their cookies later. Stored on this device only.
                @Override
                public void onPageStarted(WebView v, String url, Bitmap icon) {
                    // Main-frame navigations are recorded as they start, including the first load
                    // of each page.
                    noteHost(act, url);
                }

                // Without a separate profile, sub-resource hosts are recorded too.
                @Override
                public WebResourceResponse shouldInterceptRequest(
                    WebView v, WebResourceRequest r) {
                    // Without a separate profile the pages share the app's default cookie jar, so
                    // third-party hosts are recorded as well. Returning null lets every request
                    // load normally.
                    if (!r.isForMainFrame()
                        && !WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE))
                        noteHost(act, r.getUrl().toString());
                    return null;
                }
            });
            // Provider script and listener are installed for every origin; the listener itself
            // then accepts only https.
            Set<String> allOrigins = Collections.singleton("*");
            // Read from the app's assets for every new page; when it cannot be read, or
            // document-start scripts are unsupported, pages get no provider.
            String p = provider(act);
            if (p != null && WebViewFeature.isFeatureSupported(
                WebViewFeature.DOCUMENT_START_SCRIPT))
                WebViewCompat.addDocumentStartJavaScript(w, p, allOrigins);
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.addWebMessageListener(w, "inolahProvider", allOrigins,
                    (v, msg, origin, mainFrame, reply) -> {
                        // Requests count only from the page on screen, its main frame and an https
                        // origin; others are dropped.
                        String o = origin.toString();
                        if (v == web() && mainFrame && o.startsWith("https://")
                            && msg.getData() != null) try {
                            JSONObject body = new JSONObject(msg.getData());
                            body.put("origin", o.replaceAll("/+$", ""));
                            body.put("shown", getParent() != null && !closing && !stepped);
                            // The newest request's proxy and origin replace the previous ones;
                            // deliver answers through them.
                            this.reply = reply;
                            replyOrigin = body.getString("origin");
                            app.evaluateJavascript(
                                "window.__inolahDapp && window.__inolahDapp(" + body + ")", null);
                        } catch (Exception ignored) {}
                    });
            }
            return w;
        }

        /**
         * Refreshes the top bar for the page on screen: host as title, page count on the Pages
         * button, connection dot hidden until a new "conn" arrives. It then asks the app for the
         * favourite state and reports the page count.
         */
        private void shown() {
            WebView w = web();
            try {
                title.setText(w == null ? "" : Uri.parse(w.getUrl()).getHost());
            } catch (Exception e) { title.setText(""); }
            // One page shows the grid glyph; two to 99 show the number, and more than 99 shows 99.
            tabs.setText(pages.size() > 1 ? String.valueOf(Math.min(pages.size(), 99)) : "\u29c9");
            dot.setVisibility(View.GONE);
            if (w != null && originOf(w.getUrl()) != null) callApp("__inolahFavAsk", false);
            app.evaluateJavascript(
                "window.__inolahPages && window.__inolahPages(" + pages.size() + ")", null);
        }

        // Thumbnail of a page at a third of its size, to keep the grid light.
        private void snap(WebView w) {
            try {
                // A detached sheet, a hidden page or one not yet laid out has nothing useful to
                // draw, so the old thumbnail is kept.
                if (getParent() == null || w.getVisibility() != VISIBLE
                    || w.getWidth() == 0 || w.getHeight() == 0) return;
                // RGB_565 uses two bytes per pixel: a 1080 × 2000 page gives a 360 × 666 thumbnail
                // of about 480 KB.
                Bitmap bmp = Bitmap.createBitmap(w.getWidth() / 3, w.getHeight() / 3,
                    Bitmap.Config.RGB_565);
                Canvas c = new Canvas(bmp);
                c.scale(1f / 3, 1f / 3);
                w.draw(c);
                thumbs.put(w, bmp);
            } catch (Throwable ignored) {}
        }

        /**
         * Switches the page on screen: thumbnails the outgoing page, shows only the chosen one and
         * refreshes the top bar. An out-of-range index changes nothing.
         */
        private void select(int i) {
            if (i < 0 || i >= pages.size()) return;
            // Thumbnails are captured when pages leave the screen, never on a
            // timer: idle tabs cost nothing.
            WebView old = web();
            if (old != null && old != pages.get(i)) snap(old);
            cur = i;
            // The stored reply proxy belonged to the previous page, so it is dropped before
            // another page takes the screen.
            reply = null;
            replyOrigin = null;
            for (int p = 0; p < pages.size(); p++)
                pages.get(p).setVisibility(p == i ? VISIBLE : GONE);
            shown();
        }

        private static String originOf(String url) {
            try {
                Uri u = Uri.parse(url);
                if (!"https".equals(u.getScheme()) || u.getHost() == null) return null;
                return "https://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
            } catch (Exception e) { return null; }
        }

        /**
         * Filled amber star for a favourite, white outline otherwise.
         */
        void setFav(boolean on) {
            star.setText(on ? "\u2605" : "\u2606");
            star.setTextColor(on ? Color.rgb(245, 184, 61) : Color.WHITE);
        }

        void setConn(boolean on, String origin) {
            // The answer belongs to a page; drop it if that page is no longer
            // the one on screen (same rule as the provider bridge).
            WebView w = web();
            if (origin != null && (w == null || !origin.equals(originOf(w.getUrl())))) return;
            dot.setVisibility(on ? View.VISIBLE : View.GONE);
        }

        // A site popup: the APP supplies the contents and receives the user's choice.
        void showSiteMenu(JSONObject cfg) {
            WebView w = web();
            String origin = cfg.optString("origin", "");
            if (w == null || !origin.equals(originOf(w.getUrl()))) return; // page changed meanwhile
            JSONArray acts = cfg.optJSONArray("actions");
            // A missing actions array gives an empty list, leaving just the title and the cancel
            // button.
            int n = acts == null ? 0 : acts.length();
            CharSequence[] labels = new CharSequence[n];
            String[] keys = new String[n];
            for (int i = 0; i < n; i++) {
                JSONObject a = acts.optJSONObject(i);
                labels[i] = a.optString("label");
                keys[i] = a.optString("k");
            }
            new AlertDialog.Builder(act)
                .setTitle(cfg.optString("title"))
                .setMessage(null)
                .setItems(labels, (d, which) -> {
                    JSONArray xs = new JSONArray().put(origin).put(keys[which]);
                    app.evaluateJavascript(
                        "window.__inolahSiteAction && window.__inolahSiteAction.apply(null, " + xs + ")",
                        null);
                })
                .setNegativeButton(cfg.optString("cancel", fr ? "Annuler" : "Cancel"), null)
                .setCustomTitle(titleView(cfg.optString("title"), cfg.optString("text")))
                .show();
        }

        private View titleView(String name, String text) {
            LinearLayout col = new LinearLayout(act);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(dp(act, 22), dp(act, 18), dp(act, 22), dp(act, 6));
            TextView t = new TextView(act);
            t.setText(name); t.setTextSize(17); t.setTypeface(null, Typeface.BOLD);
            col.addView(t);
            TextView s = new TextView(act);
            s.setText(text); s.setTextSize(14); s.setPadding(0, dp(act, 6), 0, 0);
            col.addView(s);
            return col;
        }

        private static int dp(Context c, float v) {
            return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
        }

        /**
         * Reads the provider script from the app's assets as UTF-8, in 8 KB chunks until read
         * reports end of stream; any failure returns null.
         */
        private static String provider(Context ctx) {
            try (InputStream in = ctx.getAssets().open("public/js/explorer/provider.js")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
                return out.toString("UTF-8");
            } catch (Exception e) { return null; }
        }

        // Set while the sheet slides away or steps aside; read by the provider listener, and
        // stepped by onBackPressed.
        private volatile boolean closing;
        private volatile boolean stepped;

        /**
         * Three cases: already attached and sliding out, the slide is cancelled before its end
         * action detaches the sheet and it rises back; attached and steady, nothing happens;
         * detached, the flags and appearance are reset and it is attached and rises from the
         * bottom.
         */
        void showIn(ViewGroup root) {
            if (getParent() != null) {
                // Still attached: undo a running close animation and bring
                // the sheet fully into view.
                if (closing) { closing = false; animate().cancel(); animate().translationY(0).setDuration(200).start(); }
                return;
            }
            closing = false;
            stepped = false;
            setAlpha(1f); // a stepped sheet becomes opaque again here
            setVisibility(VISIBLE);
            setClickable(true);
            root.addView(this);
            // Rises from the bottom edge of the screen.
            setTranslationY(act.getResources().getDisplayMetrics().heightPixels);
            animate().translationY(0).setDuration(300).start();
        }

        void load(String url) {
            closeGrid(); // loading leaves the grid and shows the page
            WebView w = web();
            // Same origin as the current page: reuse it; otherwise open a new page.
            String dst = originOf(url), src = w == null ? null : originOf(w.getUrl());
            if (w == null || dst == null || !dst.equals(src)) {
                w = makePage();
                pages.add(w);
                box.addView(w, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                select(pages.size() - 1);
            }
            // The title shows the destination host at once, before the page finishes and shown()
            // refreshes it.
            try { title.setText(Uri.parse(url).getHost()); } catch (Exception ignored) {}
            w.loadUrl(url);
        }

        // The page grid ("Pages"): all pages of the session on one screen, a tap
        // returns to the page, the X closes it.
        void openGrid() {
            // Capture the page on screen fresh for the grid.
            WebView live = web();
            if (live != null) snap(live);
            // Any previous grid is removed first, so repeated calls replace it instead of
            // stacking.
            closeGrid();
            LinearLayout g = new LinearLayout(act);
            g.setOrientation(LinearLayout.VERTICAL);
            g.setBackgroundColor(BG);
            g.setClickable(true);

            ScrollView scroll = new ScrollView(act);
            GridLayout grid = new GridLayout(act);
            grid.setColumnCount(2);
            grid.setPadding(dp(act, 12), dp(act, 12), dp(act, 12), dp(act, 12));
            // Two columns: screen width minus 12 dp padding on both sides and a 12 dp gap, halved.
            // At 1080 px and density 3 that is (1080 − 72 − 36) / 2 = 486 px wide and round(486 ×
            // 1.35) = 656 px tall.
            int cw = (act.getResources().getDisplayMetrics().widthPixels - dp(act, 12) * 2 - dp(act, 12)) / 2;
            int ch = Math.round(cw * 1.35f);

            for (int i = 0; i < pages.size(); i++) {
                WebView p = pages.get(i);
                FrameLayout c = new FrameLayout(act);
                GradientDrawable card = new GradientDrawable();
                card.setCornerRadius(dp(act, 16));
                card.setColor(Color.argb(16, 255, 255, 255));
                // The ring marks the current page.
                card.setStroke(dp(act, i == cur ? 2 : 1),
                    i == cur ? Color.WHITE : Color.argb(31, 255, 255, 255));
                c.setBackground(card);
                c.setClipToOutline(true); // the shot is cropped to the rounded card
                ImageView shot = new ImageView(act);
                shot.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Bitmap t = thumbs.get(p);
                if (t != null) shot.setImageBitmap(t);
                // The thumbnail fills the card except the 40 dp strip at the bottom kept for the
                // page name; pages never captured show an empty area.
                c.addView(shot, new FrameLayout.LayoutParams(MATCH_PARENT, ch - dp(act, 40)));
                TextView name = new TextView(act);
                String ttl = p.getTitle(), host = "";
                try { host = Uri.parse(p.getUrl()).getHost(); } catch (Exception ignored) {}
                name.setText(ttl == null || ttl.isEmpty() ? host : ttl); // the host when the page has no title
                name.setTextColor(Color.WHITE);
                name.setTextSize(13);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setGravity(Gravity.CENTER_VERTICAL);
                name.setPadding(dp(act, 12), 0, dp(act, 12), 0);
                c.addView(name, new FrameLayout.LayoutParams(
                    MATCH_PARENT, dp(act, 40), Gravity.BOTTOM));
                TextView x = new TextView(act);
                x.setText("\u2715");
                x.setTextColor(Color.WHITE);
                x.setTextSize(12);
                x.setGravity(Gravity.CENTER);
                GradientDrawable xb = new GradientDrawable();
                xb.setShape(GradientDrawable.OVAL);
                xb.setColor(Color.argb(140, 0, 0, 0));
                x.setBackground(xb);
                x.setContentDescription(fr ? "Fermer cette page" : "Close this page");
                final int n = i;
                x.setOnClickListener(v -> {
                    v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    // Indices shift after a removal, so the grid is rebuilt to rebind each card;
                    // when the last page goes, closeAll has already dismissed the sheet.
                    closePage(n);
                    if (!pages.isEmpty()) openGrid();
                });
                FrameLayout.LayoutParams xp = new FrameLayout.LayoutParams(
                    dp(act, 28), dp(act, 28), Gravity.TOP | Gravity.END);
                xp.topMargin = dp(act, 6);
                xp.rightMargin = dp(act, 6);
                c.addView(x, xp);
                c.setOnClickListener(v -> {
                    v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    // select snapshots the outgoing page before the grid disappears.
                    select(n);
                    closeGrid();
                });
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = cw;
                lp.height = ch;
                // Only right-column cards get a left margin, which forms the 12 dp gap; every card
                // gets 12 dp below it.
                lp.setMargins((i % 2 == 0) ? 0 : dp(act, 12), 0, 0, dp(act, 12));
                grid.addView(c, lp);
            }
            scroll.addView(grid);
            g.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

            LinearLayout actions = new LinearLayout(act);
            actions.setPadding(dp(act, 16), dp(act, 8), dp(act, 16), dp(act, 16));
            TextView clear = pill(fr ? "Tout fermer" : "Close all");
            clear.setOnClickListener(v -> closeAll());
            TextView add = pill(fr ? "Nouvelle page" : "New page");
            add.setOnClickListener(v -> {
                close(); // back to the app's search
                // After closing the sheet, the app page goes to the dApps screen and focuses the
                // element with id "q" after 400 ms.
                app.evaluateJavascript("location.hash = '#/dapps'; setTimeout(function () { var q = document.getElementById('q'); if (q) q.focus(); }, 400)", null);
            });
            LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(0, dp(act, 46), 1);
            clearParams.rightMargin = dp(act, 10);
            actions.addView(clear, clearParams);
            actions.addView(add, new LinearLayout.LayoutParams(0, dp(act, 46), 1));
            g.addView(actions);

            addView(g, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            this.grid = g;
        }

        private TextView pill(String label) {
            // Starts from button for the press feedback, then swaps the oval for a 14 dp rounded
            // rectangle.
            TextView b = button(act, label, label);
            b.setTextSize(15);
            b.setTypeface(null, Typeface.BOLD);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(act, 14));
            bg.setColor(Color.argb(31, 255, 255, 255));
            b.setBackground(bg);
            return b;
        }

        private void closeGrid() {
            if (grid != null) {
                removeView(grid);
                grid = null;
            }
        }

        // Closing one page is not the same as leaving the sheet: the other
        // pages survive (unlike closeAll).
        private void closePage(int n) {
            if (n < 0 || n >= pages.size()) return;
            // Closing the only page goes through closeAll, which also dismisses the sheet.
            if (pages.size() == 1) { closeAll(); return; }
            WebView p = pages.remove(n);
            thumbs.remove(p);
            box.removeView(p);
            p.destroy();
            // cur is reset before select so the page that slid into index n is not snapshotted as
            // the outgoing page. The next selection keeps the index when possible: closing index 0
            // of 3 selects the former index 1, closing index 2 of 3 selects index 1.
            cur = -1;
            select(Math.min(n, pages.size() - 1));
        }

        // The grid is the innermost layer: back closes it before the
        // in-browser history and before the full sheet.
        boolean back() {
            if (grid != null) { closeGrid(); return true; }
            WebView w = web();
            if (w != null && w.canGoBack()) { w.goBack(); return true; }
            return false;
        }

        // Hide, not destroy: the pages survive for the next open.
        void close() {
            // Set first, so the provider listener reports the sheet as not shown while it slides
            // away.
            closing = true;
            WebView w = web();
            if (w != null) snap(w);
            closeGrid();
            // Slides down, like leaving a mobile tab.
            animate().translationY(getHeight()).setDuration(250).withEndAction(() -> {
                ViewGroup p = (ViewGroup) getParent();
                if (p != null) p.removeView(this);
            }).start();
        }
        // The only teardown that forgets all pages.
        void closeAll() {
            // The provider listener sees the sheet as not shown from here on.
            closing = true;
            closeGrid();
            for (WebView p : pages) {
                box.removeView(p);
                p.destroy(); // Destruir para soltar memoria/procesos
            }
            pages.clear();
            thumbs.clear();
            cur = -1;
            // The app is told the count is now zero.
            app.evaluateJavascript(
                "window.__inolahPages && window.__inolahPages(0)", null);
            // Slide out only when attached.
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                // A detached sheet is not animated, and closing stays set until showIn resets it.
                animate().translationY(getHeight()).setDuration(250).withEndAction(() -> {
                    ViewGroup pp = (ViewGroup) getParent();
                    if (pp != null) pp.removeView(this);
                }).start();
            }
        }

        // Step aside: fade out and hand the app a small screenshot as its
        // backdrop; stepping back clears it.
        void aside(boolean on) {
            // stepped makes back() fall through to the app and the provider report the sheet as
            // not shown.
            stepped = on;
            setClickable(!on);
            if (on) {
                try {
                    if (getWidth() > 0 && getHeight() > 0) {
                        // The screenshot is at most 480 px wide: a 1080 × 2200 sheet gives k ≈
                        // 0.444 and a 480 × 978 image; narrower sheets keep scale 1.
                        float k = Math.min(1f, 480f / getWidth());
                        Bitmap bmp = Bitmap.createBitmap(Math.round(getWidth() * k),
                            Math.round(getHeight() * k), Bitmap.Config.RGB_565);
                        Canvas c = new Canvas(bmp);
                        c.scale(k, k);
                        draw(c);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
                        // NO_WRAP keeps the Base64 text on one line, and its alphabet has no
                        // quotes, so it fits inside the single-quoted script string.
                        String b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                        app.evaluateJavascript("window.__inolahBackdrop && window.__inolahBackdrop('"
                            + "data:image/jpeg;base64," + b64 + "')", null);
                    }
                } catch (Throwable ignored) {}
            } else {
                app.evaluateJavascript("window.__inolahBackdrop && window.__inolahBackdrop(null)", null);
            }
            // Fades over 180 ms, then becomes INVISIBLE when stepping aside or VISIBLE when
            // returning.
            animate().alpha(on ? 0f : 1f).setDuration(180).withEndAction(() -> {
                setVisibility(on ? INVISIBLE : VISIBLE);
            }).start();
            // When returning, the sheet is made visible at once so the fade-in can be seen.
            if (!on) setVisibility(VISIBLE);
        }

        /**
         * Proxy of the latest provider request from the page on screen; null after any page
         * switch.
         */
        private JavaScriptReplyProxy reply;

        // The proxy belongs solely to THIS origin: a request from one page
        // can never be answered to another.
        private String replyOrigin;

        /**
         * Sends to the page that made the last request. With an origin, it must equal replyOrigin,
         * so an answer meant for another site is dropped; a null origin skips the comparison. A
         * postMessage failure is ignored.
         */
        void deliver(String json, String origin) {
            if (reply == null || (origin != null && !origin.equals(replyOrigin))) return;
            try { reply.postMessage(json); } catch (Exception ignored) {}
        }
    }
}
