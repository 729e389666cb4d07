/*
 * Hosts a portrait screen that plays a bundled intro video over a hidden web view, then reveals
 * the page when playback ends. The page drives the activity through bridge methods. It can open a
 * second web view for same-origin URLs once camera and microphone are granted, store string pairs
 * in a JSON file in the cache directory, and start an APK download. It can also request slide
 * transitions, which animate a bitmap snapshot of the page against the live view. Permission and
 * file-chooser results come back through the activity callbacks, which finish work the bridge or
 * MyWebChromeClient left waiting in fields.
 */
package com.example.xyfz;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
  private static final int VERSION = 1;
  /**
   * Request code that onRequestPermissionsResult matches to recognise the camera and microphone
   * request.
   */
  private static final int REQUEST_CODE = 100;
  /**
   * Shared with MyWebChromeClient, which starts the chooser with it, so onActivityResult can tell
   * that result apart.
   */
  static final int FILE_CHOOSER_CODE = 1;
  private AssetManager assetManager;
  private WebView webView;
  private WebView webView2;
  /**
   * URL held while the permission dialog is open; onRequestPermissionsResult replays it once both
   * grants arrive.
   */
  private String pendingUrl;

  /**
   * Set by MyWebChromeClient when the page opens a file chooser, and consumed once in
   * onActivityResult.
   */
  ValueCallback<Uri[]> filePathCallback;
  static final String PAGE_ORIGIN = "https://h5.app.example";
  /**
   * The timestamp is taken when the activity instance is constructed, so each new instance loads a
   * different query string.
   */
  private final String url = PAGE_ORIGIN + "/?akey=YOUR_APP_KEY&v="+System.currentTimeMillis();

  private PlayerView playerView;
  private SimpleExoPlayer player;
  /**
   * Starting values handed to the player: window 0, position 0, playing as soon as it is ready.
   */
  private boolean playWhenReady = true;
  private int currentWindow = 0;
  private long playbackPosition = 0;

  private FrameLayout wvContainer;
  private ApkUpdater apkUpdater;

  private ImageView bottomImage;
  private int screenWidth;
  /**
   * Full display size in pixels, used as the snapshot bitmap size in pageIn and pageBack, while
   * screenWidth sets the slide distances.
   */
  private int widthPixels;
  private int heightPixels;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    EdgeToEdge.enable(this);
    setContentView(R.layout.activity_main);
    // Pads the root by the system bar insets, so content is not drawn under the bars once
    // edge-to-edge is enabled.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
      Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
      return insets;
    });
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    apkUpdater = new ApkUpdater(this);
    bottomImage = findViewById(R.id.bottomImage);
    // wvContainer must be looked up before createWebview, which receives it.
    wvContainer = findViewById(R.id.wvContainer);

    WindowManager wm = (WindowManager)
            this.getSystemService(Context.WINDOW_SERVICE);

    Display dis =  wm.getDefaultDisplay();
    Point p = new Point();
    dis.getSize(p);
    screenWidth = p.x;


    DisplayMetrics dm = new DisplayMetrics();
    MainActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
    widthPixels = dm.widthPixels;
    heightPixels = dm.heightPixels;

    webView = createWebview();

    // Kept invisible while the intro video plays; the player listener restores alpha 1 when
    // playback ends.
    webView.setAlpha(0);


    // playerView must be found before initializePlayer attaches the player to it.
    playerView = findViewById(R.id.playerView);
    initializePlayer();
    assetManager = getAssets();

    // Loading starts while the video is still playing, so the page is already loading when it is
    // revealed.
    webView.loadUrl(this.url);
  }

  private boolean checkPermissions() {
    // True only when both camera and microphone are granted; one missing grant is enough to
    // trigger a request.
    return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  private void requestPermissions() {
    ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    }, REQUEST_CODE);
  }
  /**
   * Both the main and the secondary web view come from this call, with the same container and
   * arguments.
   */
  private WebView createWebview() {
    return WebviewUtils.createWebview(this,wvContainer,this,"andxx");
  }

  static boolean isPageOrigin(String address) {
    Uri uri = Uri.parse(address);
    return PAGE_ORIGIN.equals(uri.getScheme() + "://" + uri.getEncodedAuthority());
  }

  @android.webkit.JavascriptInterface
  public void toBPage(String uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(uri));
    startActivity(intent);
  }

  @android.webkit.JavascriptInterface
  public void updateApk() {
    // Bridge calls arrive off the main thread, so the download is started on the UI thread.
    MainActivity.this.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        apkUpdater.downloadAndInstallApk("https://h5.app.example/apk/app_1_1.apk", MainActivity.this);
      }
    });
  }

  @android.webkit.JavascriptInterface
  public void showWebview(String url) {
    // The origin check runs before any permission request, so other origins never reach the
    // dialog.
    if (!isPageOrigin(url)) {
      return;
    }
    MainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The second web view is created on first use and reused afterwards, with each call
        // replacing its page.
        if (checkPermissions()) {
          if (webView2 == null) {
            webView2 = createWebview();
          }
          webView2.loadUrl(url);
        } else {
          // Only the latest URL is kept; an earlier one still waiting for permission is
          // overwritten.
          pendingUrl = url;
          requestPermissions();
        }
      }
    });
  }

  @android.webkit.JavascriptInterface
  public void closeWebview() {
    MainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (webView2!=null){
          // Detaching before destroy, then clearing the field, lets the next showWebview build a
          // fresh view.
          wvContainer.removeView(webView2);
          webView2.destroy();
          webView2 = null;
        }
      }
    });
  }

  @android.webkit.JavascriptInterface
  public void setItem(String key,String v) {
    try {
      // Every call rereads and rewrites the whole JSON object, so the file holds every key ever
      // set, and a later value for a key replaces the earlier one.
      String path = getCacheDir().toString()+"/cachex.json";
      File file = new File(path);
      if(!file.exists()){
        file.createNewFile();
        JSONObject json = new JSONObject();
        json.put(key,v);
        FileUtils.writeFileText(path,json.toString());
      }else {
        String text = FileUtils.readFileText(path);
        // A null read is treated as an empty object.
        text = text==null?"{}":text;
        JSONObject json = new JSONObject(text);
        json.put(key,v);
        FileUtils.writeFileText(path,json.toString());
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @android.webkit.JavascriptInterface
  public String getItem(String key) {
    try {
      String path = getCacheDir().toString()+"/cachex.json";
      String text = FileUtils.readFileText(path);
      if(text == null){
        return "";
      }
      JSONObject json = new JSONObject(text);
      // getString throws when the key is absent; the catch below turns that, and any read or parse
      // error, into an empty string.
      String value = json.getString(key);
      return value == null?"":value;
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  private void callJs(String method,ValueCallback<String> result,Object ...args){
    // Arguments are joined with commas using their string forms, unquoted. So callJs("f", cb, 1,
    // 2) yields javascript:f(1,2), and string arguments must already be JavaScript literals.
    String s = "javascript:"+method+"(";
    for (int i = 0; i < args.length; i++) {
      s+=args[i];
      if(i!=args.length-1){
        s+=",";
      }
    }
    s+=")";
    webView.evaluateJavascript(s,result);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only chooser results are handled here, and only while a callback is waiting.
    if (requestCode == FILE_CHOOSER_CODE && filePathCallback != null) {
      Uri[] result = null;
      if (resultCode == RESULT_OK) {
        // A cancelled chooser leaves result null, which still completes the page's pending request
        // with no files.
        result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
      }
      filePathCallback.onReceiveValue(result);
      // Cleared so that a later result cannot answer the same request twice.
      filePathCallback = null;
    }
  }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      if (requestCode == REQUEST_CODE) {
        // Any single denial aborts with a toast and leaves pendingUrl as it was.
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            // 权限未被授予
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            return;
          }
        }
        // 权限已被授予
        if (pendingUrl != null && checkPermissions()) {
          // showWebview repeats the origin check and posts to the UI thread, so replaying from
          // here follows the same path as a bridge call.
          showWebview(pendingUrl);
        }
      }
    }

    private void initializePlayer()  {

  // ExoPlayer
    player = new SimpleExoPlayer.Builder(this).build();
    playerView.setPlayer(player);

      // Plays the bundled raw resource through an android.resource URI built from the package name
      // and resource id.
      Uri mediaUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.kaiping);

      MediaItem mediaItem = MediaItem.fromUri(mediaUri);
      player.setMediaItem(mediaItem);
      // With the default fields this seeks to the start of the first item.
      player.seekTo(currentWindow, playbackPosition);
      player.prepare();
      player.setPlayWhenReady(playWhenReady);
      player.addListener(new Player.Listener() {
          @Override
          public void onPlaybackStateChanged(int state) {

              // When the video ends, the player view is removed from its parent so it no longer
              // covers the web view, which is then made visible.
              if(state==Player.STATE_ENDED){
                  player.stop();
                  ViewGroup parent = (ViewGroup)playerView.getParent();
                  if(parent!=null){
                      parent.removeView(playerView);
                  }
                  webView.setAlpha(1);
              }
          }
      });
    // play() sets play-when-ready to true, whatever value the playWhenReady field held.
    player.play();
  }

  @Override
  protected void onDestroy() {
      if(serverThread!=null){
        serverThread.stopServer();
        android.util.Log.i("xyfz","stop server");
      }
      // Releases the player and the main web view; webView2 is destroyed only if a page opened it
      // and it was not closed.
      player.release();
      webView.destroy();
      if (webView2 != null) {
        webView2.destroy();
      }

    super.onDestroy();
  }

  @android.webkit.JavascriptInterface
  public void pageIn() {
    // Posting to the web view runs the snapshot on the UI thread, which drawing the view into a
    // canvas needs.
    webView.post(new Runnable() {
      @Override
      public void run() {

        try {
          // RGB_565 uses two bytes per pixel, so a 1080 by 2340 screen costs about 5 MB. An
          // allocation failure is caught and skips the transition.
          Bitmap bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.RGB_565);
          Canvas canvas = new Canvas(bitmap);
          webView.draw(canvas);


          // The still image of the old page stays behind while the live view slides in from the
          // right edge and the snapshot drifts 300 px left, both over 300 ms.
          bottomImage.setImageBitmap(bitmap);


          tweenX(bottomImage,0,-300,300);
          tweenX(webView,screenWidth,0,300);
        }catch (OutOfMemoryError e){
          e.printStackTrace();
        }catch (Exception e){
          e.printStackTrace();
        }


      }
    });
  }

  @android.webkit.JavascriptInterface
  public void pageBack() {

    webView.post(new Runnable() {
      @Override
      public void run() {
        try {
          Bitmap bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.RGB_565);
          Canvas canvas = new Canvas(bitmap);
          webView.draw(canvas);

          bottomImage.setImageBitmap(bitmap);

          // Reverse of pageIn: the snapshot moves right by half the screen width while the live
          // view enters from the left edge.
          tweenX(bottomImage,0,screenWidth/2,300);
          tweenX(webView,-screenWidth,0,300);
        }catch (OutOfMemoryError e){
          e.printStackTrace();
        }catch (Exception e){
          e.printStackTrace();
        }
      }
    });

  }
  private HttpServerThread serverThread;


  /**
   * Animates translationX from begin to to in whole pixels over time milliseconds; each call
   * starts its own animator, which leaves the view at to.
   */
  public void tweenX(View view, int begin, int to,int time){//View view,参数开始数值，参数结束数值,消耗时间
    final ValueAnimator valueAnimator = ValueAnimator.ofInt(begin,to);
    valueAnimator.setDuration(time);
    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int v = (int)valueAnimator.getAnimatedValue();
        view.setTranslationX(v);
      }
    });
    valueAnimator.start();
  }
}
