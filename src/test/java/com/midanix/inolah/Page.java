package com.midanix.inolah;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.midanix.inolah.stubs.WebViewEngine;

import java.util.ArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric and plays the page's part: plugin calls go in through
 * Capacitor's androidBridge message listener, as the page's JS sends them, and each answer is read
 * where Capacitor posts it back to the WebView.
 */
final class Page {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  final WebViewEngine.Reply bridge = new WebViewEngine.Reply();
  private int ids;

  Page(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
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
    JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", plugin)
      .put("methodName", method).put("options", new JSONObject(options));
    WebViewEngine.post(web, "androidBridge", msg.toString(), "https://localhost", true, bridge);
    return id;
  }

  /** Runs the loopers until Capacitor answers the call: {success, data} or {success: false, error: {code}}. */
  JSONObject answer(String id) throws Exception {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
      idle();
      for (String m : new ArrayList<>(bridge.sent)) {
        JSONObject o = new JSONObject(m);
        if (id.equals(o.optString("callbackId"))) return o;
      }
      Thread.sleep(5);
    }
    return null;
  }

  JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(send(plugin, method, options));
  }

  /** The data of a resolved call, or the code of a rejected one. */
  static Object result(JSONObject answer) throws Exception {
    return answer.optBoolean("success") ? answer.optJSONObject("data") : answer.getJSONObject("error").getString("code");
  }

  static void idle() {
    for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
