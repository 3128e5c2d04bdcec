/*
 * Robolectric tests for the in-app browser sheet, which the main activity keeps in its "dapp"
 * field. Commands reach it as "dapp" bus messages. The tests read its state through its private
 * fields (pages, tabs, star, dot, grid) by reflection, so renaming those fields breaks them. They
 * cover opening and reusing pages, navigation rules, the page grid and Back handling, messages
 * between a site and the wallet page, and wiping browsing data.
 */
package com.midanix.inolah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.midanix.inolah.stubs.WebViewEngine;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DappTest {
  private Page page;

  private ViewGroup sheet() {
    return ReflectionHelpers.getField(page.activity, "dapp");
  }

  private List<WebView> pages() {
    return ReflectionHelpers.getField(sheet(), "pages");
  }

  private <T> T part(String name) {
    return ReflectionHelpers.getField(sheet(), name);
  }

  private void dapp(String json) {
    page.activity.busMessage("dapp", json);
    // Lets posted work run for one second of main looper time so the command's effects are
    // visible.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private boolean ran(String script) {
    // Matches by substring against every script the main page has run.
    return page.scripts().stream().anyMatch(s -> s.contains(script));
  }

  private static boolean refused(WebView w, String url) {
    // Asks the page's WebViewClient about a main-frame GET; true means the navigation was blocked.
    return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return null; }
    });
  }

  @Test
  public void browserPagesGridBackAsideAndSiteMenu() {
    page = Page.start();
    dapp("{\"cmd\":\"open\",\"url\":\"https://app.example.com/x\"}");
    assertTrue(sheet().getParent() != null);
    assertEquals("https://app.example.com/x", shadowOf(pages().get(0)).getLastLoadedUrl());
    // Neither an http URL nor another path on the same https host adds a page; the existing page
    // is reused.
    dapp("{\"cmd\":\"open\",\"url\":\"http://app.example.com/x\"}");
    dapp("{\"cmd\":\"open\",\"url\":\"https://app.example.com/y\"}");
    assertEquals(1, pages().size());
    dapp("{\"cmd\":\"open\",\"url\":\"https://other.example/\"}");
    // A second origin opens a second page, and the tab counter shows 2.
    assertEquals("2", ((TextView) part("tabs")).getText().toString());
    WebView other = pages().get(1);
    // Plain http navigation is refused on the page, while about:blank may load.
    assertTrue(refused(other, "http://other.example/"));
    assertFalse(refused(other, "about:blank"));

    dapp("{\"cmd\":\"fav\",\"on\":true}");
    assertEquals("\u2605", ((TextView) part("star")).getText().toString());
    dapp("{\"cmd\":\"conn\",\"on\":true,\"origin\":\"https://app.example.com\"}");
    // The dot stays hidden while the connected origin is not the one being shown, and appears once
    // the shown page's origin is connected.
    assertEquals(View.GONE, ((View) part("dot")).getVisibility());
    dapp("{\"cmd\":\"conn\",\"on\":true,\"origin\":\"https://other.example\"}");
    assertEquals(View.VISIBLE, ((View) part("dot")).getVisibility());

    dapp("{\"cmd\":\"siteMenu\",\"origin\":\"https://other.example\",\"title\":\"t\",\"actions\":[{\"label\":\"One\",\"k\":\"a\"},{\"label\":\"Two\",\"k\":\"b\"}]}");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    // Picking the second menu entry runs the page script with the menu's origin and that entry's
    // "k" value.
    assertTrue(ran("__inolahSiteAction.apply(null, [\"https:\\/\\/other.example\",\"b\"])"));

    dapp("{\"cmd\":\"hide\"}");
    // Hiding the sheet passes a JPEG screenshot to the main page as a backdrop; showing it again
    // passes null.
    assertTrue(ran("__inolahBackdrop('data:image/jpeg;base64,"));
    boolean[] appBack = { false };
    page.activity.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() { appBack[0] = true; remove(); }
    });
    page.activity.onBackPressed();
    // While the sheet is hidden, it leaves Back to the app's own callback.
    assertTrue(appBack[0]);
    dapp("{\"cmd\":\"show\"}");
    assertTrue(ran("__inolahBackdrop(null)"));

    dapp("{\"cmd\":\"pages\"}");
    ViewGroup grid = (ViewGroup) ((ViewGroup) ((ViewGroup) part("grid")).getChildAt(0)).getChildAt(0);
    assertEquals(2, grid.getChildCount());
    // Back first closes the grid, then steps back inside the page while it can, and only then
    // closes the sheet.
    page.activity.onBackPressed();
    assertNull(part("grid"));
    shadowOf(other).setCanGoBack(true);
    page.activity.onBackPressed();
    assertEquals(1, shadowOf(other).getGoBackInvocations());
    shadowOf(other).setCanGoBack(false);
    page.activity.onBackPressed();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(sheet().getParent());

    dapp("{\"cmd\":\"pages\"}");
    grid = (ViewGroup) ((ViewGroup) ((ViewGroup) part("grid")).getChildAt(0)).getChildAt(0);
    ((ViewGroup) grid.getChildAt(0)).getChildAt(2).performClick();
    assertEquals(1, pages().size());
    ViewGroup actions = (ViewGroup) ((ViewGroup) part("grid")).getChildAt(1);
    // The first button below the grid closes every page, destroys their WebViews and reports a
    // count of 0 to the main page.
    actions.getChildAt(0).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(0, pages().size());
    assertTrue(shadowOf(other).wasDestroyCalled());
    assertTrue(ran("__inolahPages(0)"));
  }

  @Test
  public void providerMessagesAndReplies() throws Exception {
    page = Page.start();
    dapp("{\"cmd\":\"open\",\"url\":\"https://app.example.com/x\"}");
    WebView w = pages().get(0);
    // Each page gets a script at document start that defines window.ethereum.
    assertTrue(WebViewEngine.documentStartScripts(w).get(0).contains("window.ethereum"));
    WebViewEngine.Reply reply = new WebViewEngine.Reply();
    WebViewEngine.post(w, "inolahProvider", "{\"id\":1,\"method\":\"eth_chainId\"}", "https://app.example.com", true, reply);
    // A main-frame message from the site is passed on to the main page along with its origin and
    // whether the page is shown.
    assertTrue(ran("window.__inolahDapp({\"id\":1,\"method\":\"eth_chainId\",\"origin\":\"https:\\/\\/app.example.com\",\"shown\":true})"));
    // A reply naming another origin is dropped; only the matching reply reaches the site, and only
    // once.
    dapp("{\"cmd\":\"reply\",\"origin\":\"https://evil.example\",\"id\":1,\"result\":\"0x2\"}");
    dapp("{\"cmd\":\"reply\",\"origin\":\"https://app.example.com\",\"id\":1,\"result\":\"0x1\"}");
    assertEquals("[{\"type\":\"reply\",\"id\":1,\"result\":\"0x1\"}]", reply.sent.toString());
    dapp("{\"cmd\":\"open\",\"url\":\"https://other.example/\"}");
    dapp("{\"cmd\":\"event\",\"origin\":\"https://app.example.com\",\"event\":\"chainChanged\",\"data\":\"0x5\"}");
    // Once another page is open, the test expects the event for the first page's origin not to be
    // delivered.
    assertEquals(1, reply.sent.size());
  }

  @Test
  public void clearWipesBrowsedAndListedHostsButNotOurOwn() {
    page = Page.start();
    CookieManager cookies = CookieManager.getInstance();
    for (String host : new String[] { "a.example", "b.example", "c.example", "localhost", "inolah.com" })
      cookies.setCookie("https://" + host + "/", "sid=1");
    for (String url : new String[] { "https://a.example/", "https://b.example/" }) {
      dapp("{\"cmd\":\"open\",\"url\":\"" + url + "\"}");
      WebView w = pages().get(pages().size() - 1);
      // Reporting page start records each browsed host for the later clear.
      shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
    }
    WebView first = pages().get(0);
    // Clear closes all pages and clears the main WebView's cache. Cookies and storage are removed
    // for browsed hosts and listed origins, but localhost and inolah.com are kept even when they
    // are listed.
    dapp("{\"cmd\":\"clear\",\"origins\":[\"https://c.example\",\"https://localhost\"]}");
    assertEquals(0, pages().size());
    assertTrue(shadowOf(first).wasDestroyCalled());
    assertTrue(shadowOf(page.web).wasClearCacheCalled());
    for (String host : new String[] { "a.example", "b.example", "c.example" }) {
      assertNull(host, cookies.getCookie("https://" + host + "/"));
      assertTrue(host, WebViewEngine.Storage.DELETED.contains("https://" + host));
    }
    assertEquals("sid=1", cookies.getCookie("https://localhost/"));
    assertEquals("sid=1", cookies.getCookie("https://inolah.com/"));
    assertEquals(3, WebViewEngine.Storage.DELETED.size());
    // The saved host list is removed as well.
    assertFalse(page.activity.getSharedPreferences("inolah_browser", 0).contains("hosts"));
  }
}
