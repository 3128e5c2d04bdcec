/*
 * Robolectric tests for the main activity's native tab bar and how it follows the web page through
 * route and signal bus messages, the page bus, and app links. The activity is driven with
 * busMessage or through the WebView bridge, and the bar's state is read back through page.bar().
 * lit and label report which tabs are highlighted and what their text is.
 */
package com.midanix.inolah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.inolah.stubs.WebViewEngine;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
  /**
   * Route names are listed in bar order. A tab counts as lit only at full opacity, and the names
   * of lit tabs are joined, so "" means none is lit.
   */
  private static String lit(Page page) {
    String[] routes = { "home", "dapps", "kcb", "guard" };
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < 4; i++) if (page.bar().getChildAt(i).getAlpha() == 1f) s.append(routes[i]);
    return s.toString();
  }

  private static TextView label(Page page, int i) {
    // A tab's label is its second child.
    return (TextView) ((LinearLayout) page.bar().getChildAt(i)).getChildAt(1);
  }

  private static ShadowWebView js(Page page) {
    return shadowOf(page.web);
  }

  @Test
  public void tabBarAndRoutes() {
    Page page = Page.start();
    page.bar().getChildAt(2).performClick();
    // Tapping a tab tells the page through a guarded script call and lights the tab at once.
    assertEquals("window.__inolahTab && window.__inolahTab('kcb')", js(page).getLastEvaluatedJavascript());
    assertEquals("kcb", lit(page));
    page.activity.busMessage("route", "#/dapps");
    assertEquals("dapps", lit(page));
    assertEquals(View.VISIBLE, page.bar().getVisibility());
    page.activity.busMessage("route", "#/sheet/x");
    // A sheet route hides the bar and keeps the last tab lit.
    assertEquals(View.GONE, page.bar().getVisibility());
    assertEquals("dapps", lit(page));
    page.activity.busMessage("route", "#/dapps");
    page.activity.busMessage("route", "#/welcome");
    assertEquals(View.GONE, page.bar().getVisibility());
    page.activity.busMessage("route", "#/me");
    // A route with no tab lights none.
    assertEquals("", lit(page));
  }

  @Test
  public void signalsRenameHideKeepAndRepaint() {
    Page page = Page.start();
    // The "labels" signal carries a JSON array with one name per tab.
    page.activity.busMessage("signal", "labels:[\"A\",\"B\",\"C\",\"D\"]");
    assertEquals("C", label(page, 2).getText().toString());
    page.activity.busMessage("signal", "guard:off");
    assertEquals(View.GONE, page.bar().getChildAt(3).getVisibility());
    page.activity.busMessage("signal", "mode:light");
    View decor = page.activity.getWindow().getDecorView();
    // Light mode repaints both the window background and the tab text.
    assertEquals(Color.rgb(250, 250, 251), ((ColorDrawable) decor.getBackground()).getColor());
    assertEquals(Color.rgb(11, 11, 13), label(page, 0).getCurrentTextColor());
    page.activity.busMessage("signal", "sound:off");
    page.activity.busMessage("signal", "tap");

    // A fresh start keeps the hidden tab and the light colours, so these signals are stored.
    Page again = Page.start();
    assertEquals(View.GONE, again.bar().getChildAt(3).getVisibility());
    assertEquals(Color.rgb(11, 11, 13), label(again, 0).getCurrentTextColor());
  }

  @Test
  public void pageBusReachesBusMessage() throws Exception {
    Page page = Page.start();
    assertTrue(page.call("InolahBus", "post", "{\"k\":\"route\",\"v\":\"#/kcb\"}").getBoolean("success"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("kcb", lit(page));
    // A value of 200001 characters is refused.
    assertEquals("bad input", Page.result(page.call("InolahBus", "post", "{\"k\":\"route\",\"v\":\"" + "x".repeat(200_001) + "\"}")));

    WebViewEngine.Reply reply = new WebViewEngine.Reply();
    assertTrue(WebViewEngine.post(page.web, "inolahNativeBus", "{\"k\":\"route\",\"v\":\"#/guard\"}", "https://localhost", true, reply));
    assertEquals("guard", lit(page));
    // Messages that are not from the main frame, or that are not JSON, leave the route unchanged.
    WebViewEngine.post(page.web, "inolahNativeBus", "{\"k\":\"route\",\"v\":\"#/kcb\"}", "https://localhost", false, reply);
    WebViewEngine.post(page.web, "inolahNativeBus", "route #/kcb", "https://localhost", true, reply);
    assertEquals("guard", lit(page));
  }

  @Test
  public void appLinksBecomeRoutes() {
    Page page = new Page(new Intent(Intent.ACTION_VIEW, Uri.parse("https://inolah.com/pay/abcdefghij")));
    assertTrue(page.scripts().toString(), page.scripts().stream().anyMatch(s -> s.contains("location.hash = '#/pay/abcdefghij'")));
    int before = page.scripts().size();

    // Each of these is refused: http, another host, an extra path segment, and a contact code of
    // nine characters.
    for (String bad : new String[] { "http://inolah.com/pay/abcdefghij", "https://example.com/pay/abcdefghij",
        "https://inolah.com/pay/abcdefghij/x", "https://inolah.com/c/abcdefghi" }) {
      page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(bad)));
    }
    assertEquals(before, page.scripts().size());
    // The www host is accepted as well, and a /c/ code maps to the route for adding a contact.
    page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.inolah.com/c/ABCDEFGHIJKL")));
    String link = js(page).getLastEvaluatedJavascript();
    assertTrue(link, link.contains("location.hash = '#/contacts/add/ABCDEFGHIJKL'"));
    // When the page answers "wait", the same script runs again after a delay, as the last
    // evaluated script shows after 500 ms.
    js(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"wait\"");
    page.web.evaluateJavascript("other", null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(link, js(page).getLastEvaluatedJavascript());
  }
}
