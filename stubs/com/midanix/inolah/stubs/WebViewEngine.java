/*
 * Robolectric shadows that record web messages, document-start scripts, evaluated scripts, deleted
 * storage origins and cookies in static maps and lists, which the resetters clear between tests.
 */
package com.midanix.inolah.stubs;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebStorage;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView engine's part that Robolectric lacks: the web-message channel
 * (listeners kept per WebView and origin rules, a reply proxy that records what it is sent),
 * document-start scripts, the scripts run in a page, web storage, the cookie store, and the
 * service-worker controller. No multi-profile support is reported, as there is no profile store.
 */
public final class WebViewEngine {
  private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> LISTENERS =
    Collections.synchronizedMap(new WeakHashMap<>());
  private static final Map<WebView, List<String>> SCRIPTS = Collections.synchronizedMap(new WeakHashMap<>());

  private WebViewEngine() {}

  /** Hands a message to the listener that the code added under name, as the page's WebView does. */
  public static boolean post(WebView view, String name, String data, String origin, boolean mainFrame, Reply reply) {
    Map<String, WebViewCompat.WebMessageListener> named = LISTENERS.get(view);
    WebViewCompat.WebMessageListener l = named == null ? null : named.get(name);
    if (l == null) return false;
    l.onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), mainFrame, reply);
    return true;
  }

  public static List<String> documentStartScripts(WebView view) {
    List<String> s = SCRIPTS.get(view);
    return s == null ? Collections.emptyList() : s;
  }

  /** The page's end of a message channel: keeps what the app posts to it. */
  public static final class Reply extends JavaScriptReplyProxy {
    public final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void postMessage(String message) {
      sent.add(message);
    }

    @Override
    public void postMessage(byte[] message) {
      sent.add(new String(message, java.nio.charset.StandardCharsets.UTF_8));
    }
  }

  @Implements(WebViewFeature.class)
  public static final class Feature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
      // Only these two features are reported as supported, whereas a real WebView reports every
      // feature its engine offers.
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
    }
  }

  @Implements(WebViewCompat.class)
  public static final class Compat {
    @Implementation
    public static void addWebMessageListener(WebView view, String name, java.util.Set<String> origins,
        WebViewCompat.WebMessageListener listener) {
      LISTENERS.computeIfAbsent(view, v -> new HashMap<>()).put(name, (v, msg, origin, mainFrame, reply) -> {
        String o = origin.toString();
        if (origins.contains("*") || origins.contains(o)) listener.onPostMessage(v, msg, origin, mainFrame, reply);
      });
    }

    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView view, String script, java.util.Set<String> origins) {
      // The origin rules are ignored and null is returned, unlike androidx.webkit, which injects
      // the script only into matching origins and returns a ScriptHandler whose remove() takes it
      // out again.
      SCRIPTS.computeIfAbsent(view, v -> new ArrayList<>()).add(script);
      return null;
    }

    @Resetter
    public static void reset() {
      LISTENERS.clear();
      SCRIPTS.clear();
    }
  }

  /** A WebView that keeps, in order, every script the app runs in its page. */
  @Implements(WebView.class)
  public static final class Page extends ShadowWebView {
    public final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** Web storage: keeps the origins whose data the app deletes. */
  @Implements(WebStorage.class)
  public static final class Storage extends ShadowWebStorage {
    public static final List<String> DELETED = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void deleteOrigin(String origin) {
      DELETED.add(origin);
    }

    @Resetter
    public static void reset() {
      DELETED.clear();
    }
  }

  /** The cookie store: cookies by host and name; one set with Max-Age=0 expires its name. */
  @Implements(CookieManager.class)
  public static final class Cookies extends ShadowCookieManager {
    private static final Map<String, Map<String, String>> JAR = new HashMap<>();

    @Implementation
    protected static CookieManager getInstance() {
      return JAR_MANAGER;
    }

    @Resetter
    public static void reset() {
      JAR.clear();
    }

    private static final CookieManager JAR_MANAGER = new CookieManager() {
      @Override
      public void setCookie(String url, String value) {
        // Cookies are kept by exact host only, and Domain, Path, Secure and Expires are ignored,
        // unlike the platform store, which applies them.
        String host = Uri.parse(url).getHost();
        String[] parts = value.split(";");
        String[] pair = parts[0].split("=", 2);
        boolean expired = false;
        for (String a : parts) expired |= a.trim().equalsIgnoreCase("Max-Age=0");
        synchronized (JAR) {
          Map<String, String> cookies = JAR.computeIfAbsent(host, h -> new java.util.LinkedHashMap<>());
          if (expired) cookies.remove(pair[0].trim());
          else cookies.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
        }
      }

      @Override
      public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
        setCookie(url, value);
        if (callback != null) callback.onReceiveValue(true);
      }

      @Override
      public String getCookie(String url) {
        synchronized (JAR) {
          Map<String, String> cookies = JAR.get(Uri.parse(url).getHost());
          if (cookies == null || cookies.isEmpty()) return null;
          StringBuilder s = new StringBuilder();
          for (Map.Entry<String, String> c : cookies.entrySet())
            s.append(s.length() == 0 ? "" : "; ").append(c.getKey()).append('=').append(c.getValue());
          return s.toString();
        }
      }

      @Override
      public String getCookie(String url, boolean privateBrowsing) {
        return getCookie(url);
      }

      @Override
      public void removeAllCookies(ValueCallback<Boolean> callback) {
        synchronized (JAR) {
          JAR.clear();
        }
        if (callback != null) callback.onReceiveValue(true);
      }

      @Override
      public void removeAllCookie() {
        removeAllCookies(null);
      }

      @Override
      public boolean hasCookies() {
        synchronized (JAR) {
          return !JAR.isEmpty();
        }
      }

      @Override
      public boolean hasCookies(boolean privateBrowsing) {
        return hasCookies();
      }

      @Override
      public void setAcceptCookie(boolean accept) {}

      @Override
      public boolean acceptCookie() {
        return true;
      }

      @Override
      public void setAcceptThirdPartyCookies(WebView view, boolean accept) {}

      @Override
      public boolean acceptThirdPartyCookies(WebView view) {
        return false;
      }

      // Nothing is removed and the callback is never called, whereas the platform removes session
      // cookies and reports the result through the callback.
      @Override
      public void removeSessionCookies(ValueCallback<Boolean> callback) {}

      @Override
      public void removeSessionCookie() {}

      @Override
      public void removeExpiredCookie() {}

      @Override
      public void flush() {}

      @Override
      protected boolean allowFileSchemeCookiesImpl() {
        return false;
      }

      @Override
      protected void setAcceptFileSchemeCookiesImpl(boolean accept) {}
    };
  }

  @Implements(ServiceWorkerController.class)
  public static final class ServiceWorkers {
    @Implementation
    public static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          // Returns null, whereas the platform returns a settings object.
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
