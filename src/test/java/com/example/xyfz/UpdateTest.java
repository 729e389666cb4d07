/*
 * Tests the APK download, the version check and the JSON fetch against a local JDK HTTP server
 * that serves fixed bodies. Each test gets a fresh server on a free loopback port and a fresh
 * activity, and the server is stopped afterward. Because the download runs on its own thread,
 * startedAfterDownload polls the main looper until an installer intent appears or time runs out.
 */
package com.example.xyfz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private static final byte[] APK = {'P', 'K', 3, 4, 42};
  private HttpServer server;
  private String base;
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system choose a free port, which is read back into base after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serve("/app.apk", APK);
    serve("/v2", "{\"version\":2,\"minVersion\":1}".getBytes());
    serve("/v1", "{\"version\":1,\"minVersion\":1}".getBytes());
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private void serve(String path, byte[] body) {
    server.createContext(path, exchange -> {
      // The declared length equals the body size, so the client reads exactly these bytes. Paths
      // with no matching context get the server's 404.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /** Lets the download thread finish and the UI thread run what it posts; gives the activity started, if any. */
  private Intent startedAfterDownload() throws InterruptedException {
    // Up to 50 rounds of 20 ms, about one second in all, each running posted main-thread work
    // before checking for a started activity.
    for (int i = 0; i < 50; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(activity).getNextStartedActivity();
      if (intent != null) {
        return intent;
      }
    }
    return null;
  }

  @Test
  public void downloadedApkGoesToTheInstaller() throws Exception {
    new ApkUpdater(activity).downloadAndInstallApk(base + "/app.apk", activity);
    Intent intent = startedAfterDownload();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = intent.getData();
    // The last segment of the URI names the file in the files directory, here update.apk, and its
    // bytes must equal those served.
    assertEquals("content://com.example.xyfz.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
    assertArrayEquals(APK, Files.readAllBytes(new File(activity.getFilesDir(), uri.getLastPathSegment()).toPath()));
  }

  @Test
  public void failedDownloadStartsNothing() throws Exception {
    new ApkUpdater(activity).downloadAndInstallApk(base + "/missing.apk", activity);
    // The 404 makes the copy throw inside the thread, so no intent appears within the polling
    // window.
    assertNull(startedAfterDownload());
  }

  @Test
  public void checkUpdatePreparesAnUpdaterForANewerVersionOnly() throws Exception {
    // apkUpdater is static and outlives a single test, so it is cleared first.
    UpdateUtils.apkUpdater = null;
    // Remote version 1 against local version 1 prepares nothing. Remote version 2 is newer and
    // creates the updater, all before checkUpdate returns.
    UpdateUtils.checkUpdate(activity, 1, base + "/v1");
    assertNull(UpdateUtils.apkUpdater);
    UpdateUtils.checkUpdate(activity, 1, base + "/v2");
    assertNotNull(UpdateUtils.apkUpdater);
  }

  @Test
  public void getJsonThrowsOnAnHttpErrorOrABodyThatIsNotJson() {
    // A 404 fails at getInputStream, and the served APK bytes fail JSON parsing.
    assertThrows(Exception.class, () -> HttpUtils.getJson(base + "/missing"));
    assertThrows(Exception.class, () -> HttpUtils.getJson(base + "/app.apk"));
  }
}
