/*
 * Hosts the web app in a Capacitor bridge activity, tuning its WebView at startup and replacing
 * the back button's behaviour. A back press first walks WebView history unless the page is the
 * site root. Otherwise it runs SCROLL_JS to scroll everything to the top. Only when the page was
 * already at the top does it arm a two-second window, and a second press within that window closes
 * the activity.
 */
package com.welvavan.app;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.net.URI;

public class MainActivity extends BridgeActivity {

  /**
   * Holds the time in milliseconds of the last back press that showed the exit toast. Starting at
   * 0 makes the first press at the top always warn instead of exiting.
   */
  private long lastBackPress = 0L;

  // همه‌ی عناصر قابل اسکرول را به بالا می‌برد؛ اگر از قبل بالا بود 'atTop' برمی‌گرداند
  private static final String SCROLL_JS =
    "(function(){" +
    "  var nodes = document.querySelectorAll('*');" +
    "  var max = 0;" +
    "  function consider(el){ if(el && el.scrollTop > max) max = el.scrollTop; }" +
    "  consider(document.scrollingElement);" +
    "  consider(document.documentElement);" +
    "  consider(document.body);" +
    "  for (var i=0;i<nodes.length;i++) consider(nodes[i]);" +
    "  var wy = window.pageYOffset || 0; if (wy > max) max = wy;" +
    "  if (max > 4){" +
    "    window.scrollTo(0,0);" +
    "    if(document.scrollingElement) document.scrollingElement.scrollTop = 0;" +
    "    if(document.documentElement) document.documentElement.scrollTop = 0;" +
    "    if(document.body) document.body.scrollTop = 0;" +
    "    for (var j=0;j<nodes.length;j++){ if(nodes[j].scrollTop > 0) nodes[j].scrollTop = 0; }" +
    "    return 'scrolled';" +
    "  }" +
    "  return 'atTop';" +
    "})();";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // تیون سرعت WebView + Overscroll
    tuneWebViewForSpeed();

    // رفتار دکمه‌ی بازگشت: برگشت در تاریخچه، اسکرول به بالا، سپس خروج با دوبار زدن
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // Without a bridge or WebView there is nothing to navigate, so back closes the activity.
        WebView webView = (getBridge() != null) ? getBridge().getWebView() : null;
        if (webView == null) { finish(); return; }

        String url = webView.getUrl();
        // At the root, history is skipped, so back leads to scroll-to-top and exit rather than to
        // earlier pages.
        if (!isHome(url) && webView.canGoBack()) {
          webView.goBack();
          return;
        }

        // The script's result arrives asynchronously as a JSON-quoted string, so it is matched
        // with contains rather than equals.
        webView.evaluateJavascript(SCROLL_JS, value -> {
          if (value != null && value.contains("atTop")) {
            maybeExit(webView);
          }
          // اگر scrolled بود کاری نمی‌کنیم
        });
      }
    });
  }

  private void tuneWebViewForSpeed() {
    WebView webView = (getBridge() != null) ? getBridge().getWebView() : null;
    if (webView == null) return;

    WebSettings s = webView.getSettings();
    s.setCacheMode(WebSettings.LOAD_DEFAULT);   // استفاده از کش
    s.setLoadsImagesAutomatically(true);        // لود تصاویر

    // تسریع رندر: سخت‌افزاری کردن View
    webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

    // Overscroll فقط وقتی محتوا قابل اسکرول است
    webView.setOverScrollMode(WebView.OVER_SCROLL_IF_CONTENT_SCROLLS);
  }

  private void maybeExit(WebView webView) {
    long now = System.currentTimeMillis();
    // Presses at 10000 and 11500 ms differ by 1500, so the second one finishes the activity. A gap
    // of 2500 only restarts the window.
    if (now - lastBackPress < 2000) {
      finish();
    } else {
      lastBackPress = now;
      Toast.makeText(this, "برای خروج، دوباره بازگشت را بزنید", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * A null URL, or an empty or "/" path, counts as home. A URL that fails to parse counts as not
   * home, so history navigation is still tried.
   */
  private boolean isHome(String url) {
    if (url == null) return true;
    try {
      String path = new URI(url).getPath();
      return (path == null) || path.isEmpty() || path.equals("/");
    } catch (Exception e) {
      return false;
    }
  }
}
