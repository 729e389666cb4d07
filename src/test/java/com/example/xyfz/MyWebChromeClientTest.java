/*
 * Robolectric tests for the chrome client that MainActivity's main web view installs. Each test
 * hands the client what a web view would: a JsResult for an alert, permission and geolocation
 * requests for two origins, and file chooser params with a value callback. The tests check the
 * dialog shown and which origin is granted. They also check that a picker started for
 * FILE_CHOOSER_CODE delivers its result, or null on cancel, back to the callback.
 */
package com.example.xyfz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Calls each callback as the TBS web view does: through the chrome client it sets on the system web view. */
@RunWith(RobolectricTestRunner.class)
public class MyWebChromeClientTest {
  private MainActivity activity;
  private WebView view;
  private WebChromeClient client;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup container = activity.findViewById(R.id.wvContainer);
    view = (WebView) ((com.tencent.smtt.sdk.WebView) container.getChildAt(0)).getView();
    client = shadowOf(view).getWebChromeClient();
  }

  @Test
  public void alertShowsTheMessageAndOkConfirms() {
    boolean[] confirmed = new boolean[1];
    // JsResult reports confirm or cancel to the receiver given here, so confirmed[0] records
    // whether OK reached it.
    JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
    // Returning true tells the web view that the client shows the alert itself.
    assertTrue(client.onJsAlert(view, "https://h5.app.example/", "saved", result));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("saved", shadowOf(dialog).getMessage());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs whatever the click posted before the result is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(confirmed[0]);
  }

  @Test
  public void permissionAndGeolocationAreGrantedToThePageOnly() {
    String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
    List<Object> answers = new ArrayList<>();
    // Each origin gets a camera and microphone request and then a geolocation prompt, and every
    // answer is appended to one list.
    for (String origin : new String[] {"https://h5.app.example", "https://other.example"}) {
      client.onPermissionRequest(new PermissionRequest() {
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return asked; }
        public void grant(String[] resources) { answers.add(resources); }
        public void deny() { answers.add("denied"); }
      });
      client.onGeolocationPermissionsShowPrompt(origin + "/", (o, allow, retain) -> answers.add(allow));
    }
    // Trace of the four answers: index 0 is the array granted to h5.app.example, then its
    // geolocation true, then the other origin's "denied" and its geolocation false.
    assertArrayEquals(asked, (String[]) answers.get(0));
    assertEquals(List.of(true, "denied", false), answers.subList(1, 4));
  }

  @Test
  public void fileInputOpensThePickerAndGetsItsResult() {
    // the host's part that Robolectric lacks: the web view provider that reads a picker's result
    Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
        (p, m, a) -> m.getName().equals("parseFileChooserResult") ? new Uri[] {((Intent) a[1]).getData()} : null);
    // Replacing WebViewFactory's cached provider makes FileChooserParams.parseResult reach the
    // Statics proxy instead of a real web view provider.
    ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebViewFactoryProvider.class}, (p, m, a) -> m.getName().equals("getStatics") ? statics : null));
    Uri picked = Uri.parse("content://media/external/images/1");
    List<Uri[]> delivered = new ArrayList<>();

    Intent picker = choose(delivered);
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    // An OK result that carries the picked URI comes back on the callback as a one-element array.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] {picked}, delivered.get(0));

    // A canceled pick with no intent still calls the callback, with null as its value.
    shadowOf(activity).receiveResult(choose(delivered), Activity.RESULT_CANCELED, null);
    assertNull(delivered.get(1));
  }

  /**
   * Opens an image chooser and returns the intent the activity started for a result. It asserts
   * that the client claims the request and that the request code is FILE_CHOOSER_CODE, which is
   * how the activity's result handler routes the answer back to delivered.
   */
  private Intent choose(List<Uri[]> delivered) {
    assertTrue(client.onShowFileChooser(view, delivered::add, new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      // The GET_CONTENT action that the caller checks matches this intent.
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MainActivity.FILE_CHOOSER_CODE, started.requestCode);
    return started.intent;
  }
}
