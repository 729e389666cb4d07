/*
 * Robolectric tests that drive MainActivity as its page and the system would, then check its
 * views, files, toasts and started intents. Each test sets up a fresh activity and finds
 * wvContainer, whose first child is the main TBS web view. State is read through the system web
 * view inside that wrapper. Bridge calls go through fromPage so they arrive off the main thread,
 * and the main looper is then advanced so that posted view changes apply.
 */
package com.example.xyfz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ViewGroup container;

  @Before
  public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    container = activity.findViewById(R.id.wvContainer);
  }

  /**
   * getView returns the system android.webkit.WebView inside the TBS one; its shadow exposes
   * loaded URLs, JS interfaces and destroy calls.
   */
  static ShadowWebView system(WebView web) {
    return shadowOf((android.webkit.WebView) web.getView());
  }

  /** Calls the bridge as the page does, off the UI thread, then lets the UI thread run. */
  private void fromPage(Runnable call) throws InterruptedException {
    Thread thread = new Thread(call);
    thread.start();
    thread.join();
    // Advances the paused main looper's clock by one second, so work the call posted runs before
    // the asserts, including delayed work.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private WebView page() {
    return (WebView) container.getChildAt(0);
  }

  @Test
  public void startsThenSplashEnds() {
    ShadowWebView web = system(page());
    assertSame(activity, web.getJavascriptInterface("andxx"));
    assertTrue(web.getLastLoadedUrl().startsWith("https://h5.app.example/"));
    // The page starts fully transparent under the splash playerView. Five one-second idles let the
    // splash end, after which the player view is gone and the page is opaque.
    assertEquals(0f, page().getAlpha(), 0);
    assertNotNull(activity.findViewById(R.id.playerView));
    for (int i = 0; i < 5; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
    assertNull(activity.findViewById(R.id.playerView));
    assertEquals(1f, page().getAlpha(), 0);
    controller.destroy();
  }

  @Test
  public void toBPageOpensTheLink() {
    activity.toBPage("https://shop.example/item?id=7");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("https://shop.example/item?id=7"), intent.getData());
  }

  @Test
  public void showWebviewWithPermissionsLoadsASecondPage() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    // A URL outside h5.app.example leaves the container at one child. A URL on that host adds a
    // second web view that loads it.
    fromPage(() -> activity.showWebview("https://other.example/"));
    assertEquals(1, container.getChildCount());
    fromPage(() -> activity.showWebview("https://h5.app.example/second"));
    assertEquals(2, container.getChildCount());
    assertEquals("https://h5.app.example/second", system((WebView) container.getChildAt(1)).getLastLoadedUrl());
  }

  @Test
  public void showWebviewWithoutPermissionsAsksAndToastsADenial() throws Exception {
    // Without granted permissions the call adds no view and instead asks for CAMERA and
    // RECORD_AUDIO. The result handler toasts only when some answer is a denial.
    fromPage(() -> activity.showWebview("https://h5.app.example/second"));
    assertEquals(1, container.getChildCount());
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked);
    int granted = PackageManager.PERMISSION_GRANTED;
    activity.onRequestPermissionsResult(100, asked, new int[] {granted, granted});
    assertNull(ShadowToast.getLatestToast());
    activity.onRequestPermissionsResult(100, asked, new int[] {granted, PackageManager.PERMISSION_DENIED});
    assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void closeWebviewRemovesTheSecondPage() throws Exception {
    // With only the main page present, closeWebview leaves that page in place.
    fromPage(activity::closeWebview);
    assertEquals(1, container.getChildCount());
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    fromPage(() -> activity.showWebview("https://h5.app.example/second"));
    fromPage(() -> activity.showWebview("https://h5.app.example/third"));
    // Opening a third page still leaves two children, so there is at most one extra page above the
    // main one.
    assertEquals(2, container.getChildCount());
    ShadowWebView second = system((WebView) container.getChildAt(1));
    // Closing destroys the extra web view and removes it, so the original main page is again the
    // only child.
    fromPage(activity::closeWebview);
    assertTrue(second.wasDestroyCalled());
    assertEquals(1, container.getChildCount());
    assertSame(page(), container.getChildAt(0));
  }

  @Test
  public void setItemKeepsEveryKeyInCacheJson() throws Exception {
    activity.setItem("token", "abc");
    activity.setItem("user", "7");
    // Setting token twice overwrites its value, so cachex.json in the cache directory ends up with
    // two keys, not three.
    activity.setItem("token", "def");
    assertEquals("def", activity.getItem("token"));
    assertEquals("7", activity.getItem("user"));
    File file = new File(activity.getCacheDir(), "cachex.json");
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    assertEquals(2, json.length());
  }

  @Test
  public void getItemOfAKeyNeverSetIsEmpty() {
    // A key that was never set reads as an empty string, not null, even after other keys exist.
    assertEquals("", activity.getItem("token"));
    activity.setItem("user", "7");
    assertEquals("", activity.getItem("token"));
  }

  @Test
  public void pageInAndPageBackSnapshotAndSlide() throws Exception {
    ImageView bottom = activity.findViewById(R.id.bottomImage);
    // After a second of idle time, pageIn has put a snapshot into bottomImage shifted to -300,
    // with the page back at 0.
    fromPage(activity::pageIn);
    assertNotNull(bottom.getDrawable());
    assertEquals(-300f, bottom.getTranslationX(), 0);
    assertEquals(0f, page().getTranslationX(), 0);
    // Clearing the drawable first shows that pageBack takes its own snapshot rather than keeping
    // the pageIn one.
    bottom.setImageDrawable(null);
    fromPage(activity::pageBack);
    assertNotNull(bottom.getDrawable());
    // After pageBack the snapshot ends half a screen width to the right, for example 540 on a
    // 1080-pixel display, with the page again at 0.
    assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 2, bottom.getTranslationX(), 0);
    assertEquals(0f, page().getTranslationX(), 0);
  }
}
