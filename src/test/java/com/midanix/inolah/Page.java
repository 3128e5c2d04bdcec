/*
 * The constructor registers a WebView package and the keystore provider before MainActivity is set
 * up. send posts one plugin call; answer or startedForResult then run the loopers until its effect
 * shows, and call joins send and answer when nothing must happen in between. bridge and the id
 * counter live as long as the Page, and bridge gathers the replies of every call made through it.
 */
package com.midanix.inolah;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.midanix.inolah.stubs.DeviceKeyStore;
import com.midanix.inolah.stubs.WebViewEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric and plays the page's part: plugin calls go in through
 * Capacitor's androidBridge message listener, as the page's JS sends them, and each answer is read
 * where Capacitor sends it back: the reply proxy of that listener, or a fromNative script run in
 * the page before the proxy is known.
 */
final class Page {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  final WebViewEngine.Reply bridge = new WebViewEngine.Reply();
  private static final String NATIVE = "window.Capacitor.fromNative(";
  /**
   * The first send gets "1"; ids are unique only within one Page.
   */
  private int ids;

  Page(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    // Set before setup() so a WebView package is already reported when the activity is created.
    ShadowWebView.setCurrentWebViewPackage(webView);
    DeviceKeyStore.install();
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    web = activity.getBridge().getWebView();
  }

  static Page start() {
    return new Page(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** The tab bar: the last view MainActivity adds to the content root. */
  LinearLayout bar() {
    ViewGroup root = activity.findViewById(android.R.id.content);
    return (LinearLayout) root.getChildAt(root.getChildCount() - 1);
  }

  String send(String plugin, String method, String options) throws Exception {
    String id = String.valueOf(++ids);
    // options must be the text of a JSON object, "{}" for none; anything else throws JSONException
    // before anything is posted.
    JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", plugin)
      .put("methodName", method).put("options", new JSONObject(options));
    WebViewEngine.post(web, "androidBridge", msg.toString(), "https://localhost", true, bridge);
    return id;
  }

  /** Runs the loopers until Capacitor answers the call: {success, data} or {success: false, error: {code}}. */
  JSONObject answer(String id) throws Exception {
    // Up to 20 seconds of wall-clock time with 5 ms sleeps; null means no answer with this id
    // came, and Page.result or a cast on it then throws NullPointerException.
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
      idle();
      List<String> answers = new ArrayList<>(bridge.sent);
      // Strips the prefix and the closing parenthesis:
      // window.Capacitor.fromNative({"callbackId":"2"}) leaves {"callbackId":"2"}.
      for (String s : scripts()) if (s.startsWith(NATIVE)) answers.add(s.substring(NATIVE.length(), s.length() - 1));
      for (String m : answers) {
        JSONObject o = new JSONObject(m);
        // Older answers stay collected, so the id match is what keeps a call from picking up an
        // earlier call's reply.
        if (id.equals(o.optString("callbackId"))) return o;
      }
      Thread.sleep(5);
    }
    return null;
  }

  /** Every script the app has run in its page, in order. */
  List<String> scripts() {
    return new ArrayList<>(((WebViewEngine.Page) Shadow.extract(web)).scripts);
  }

  JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(send(plugin, method, options));
  }

  /** Waits for the activity that a plugin starts for a result, and takes it. */
  ShadowActivity.IntentForResult startedForResult() {
    ShadowActivity.IntentForResult started = null;
    // At most 400 idle passes with no sleep, giving null if nothing was started by then; taking
    // the entry consumes it, so a later call waits for a new one.
    for (int i = 0; started == null && i < 400; i++) {
      idle();
      started = shadowOf(activity).getNextStartedActivityForResult();
    }
    return started;
  }

  /** The data of a resolved call, or the code of a rejected one. */
  static Object result(JSONObject answer) throws Exception {
    // A missing or false success counts as rejected, and a rejection without error.code throws
    // JSONException; a success without data gives null.
    return answer.optBoolean("success") ? answer.optJSONObject("data") : answer.getJSONObject("error").getString("code");
  }

  static void idle() {
    // Other loopers run first, so results they post to the main thread run in the same pass; work
    // posted after that needs another call, hence the loops around idle().
    for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
