/*
 * Tests, under Robolectric, how MainActivity sets up its WebView and answers the back button.
 * start() builds a fresh activity for each test, and the tests then push fake history entries onto
 * the WebView shadow. back() presses back through the dispatcher and, when given a reply, feeds it
 * to the callback of the script the activity last evaluated, acting as the page's answer.
 */
package com.welvavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private MainActivity activity;
  private WebView webView;
  private ShadowWebView shadow;

  @Before
  public void start() {
    // The host has no WebView package; Capacitor's Bridge reads its version at every start.
    PackageInfo webViewPackage = new PackageInfo();
    // Set before buildActivity, because setup() runs onCreate, where the Bridge is created.
    webViewPackage.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    shadow = shadowOf(webView);
  }

  /**
   * A null pageAnswer means the press should run no script; replies are JSON-encoded strings,
   * hence the escaped quotes callers pass.
   */
  private void back(String pageAnswer) {
    activity.getOnBackPressedDispatcher().onBackPressed();
    if (pageAnswer != null) shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
  }

  @Test
  public void startLoadsBundledAppAndTunesWebView() {
    // The bundled app is served from the localhost origin, not from a file URL.
    assertTrue(webView.getUrl().startsWith("http://localhost"));
    WebSettings s = webView.getSettings();
    assertEquals(WebSettings.LOAD_DEFAULT, s.getCacheMode());
    assertTrue(s.getLoadsImagesAutomatically());
    assertEquals(WebView.LAYER_TYPE_HARDWARE, webView.getLayerType());
    assertEquals(WebView.OVER_SCROLL_IF_CONTENT_SCROLLS, webView.getOverScrollMode());
  }

  @Test
  public void backOffHomeGoesBackInHistory() {
    shadow.pushEntryToHistory("http://localhost/");
    shadow.pushEntryToHistory("http://localhost/page");
    // The current page is not home, so back pops history directly and never asks the page
    // anything.
    back(null);
    assertEquals("http://localhost/", webView.getUrl());
    assertNull(shadow.getLastEvaluatedJavascript());
  }

  @Test
  public void backOnUnparsableUrlCountsAsNotHome() {
    shadow.pushEntryToHistory("http://localhost/");
    // The space makes this URL fail to parse, and the activity must then treat it as not home.
    shadow.pushEntryToHistory("http://localhost/a b");
    back(null);
    assertEquals("http://localhost/", webView.getUrl());
  }

  @Test
  public void backOnHomeScrollsUpInsteadOfHistory() {
    shadow.pushEntryToHistory("http://localhost/page");
    shadow.pushEntryToHistory("http://localhost/");
    // On home the page is asked first; "scrolled" means it jumped to the top, so history stays
    // put.
    back("\"scrolled\"");
    assertEquals("http://localhost/", webView.getUrl());
    assertTrue(shadow.getLastEvaluatedJavascript().contains("window.scrollTo(0,0)"));
    assertNull(ShadowToast.getLatestToast());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void backAtTopShowsToastThenExitsOnSecondPress() {
    // No history is pushed, so the page reports being at the top and the first press only shows
    // the exit toast.
    back("\"atTop\"");
    assertEquals("برای خروج، دوباره بازگشت را بزنید", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    back("\"atTop\"");
    assertTrue(activity.isFinishing());
  }
}
