/*
 * Downloads an APK over HTTP into the app's files directory as update.apk on a new background
 * thread. It then posts to the activity's UI thread to open the system installer through a content
 * URI. Only one file name is used, so each download replaces the previous one. Any failure while
 * connecting or copying is printed and ends the thread before the installer step is posted.
 */
package com.example.xyfz;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ApkUpdater {
    public ApkUpdater(AppCompatActivity activity) {
    }

    // 在后台线程下载 APK, 完成后在 UI 线程打开安装界面
    public void downloadAndInstallApk(String url, AppCompatActivity activity) {
        new Thread(() -> {
            try {
                File apk = new File(activity.getFilesDir(), "update.apk");
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = conn.getInputStream()) {
                    // REPLACE_EXISTING lets a new download overwrite an earlier update.apk;
                    // without it the copy fails once that file exists.
                    Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    conn.disconnect();
                }
                activity.runOnUiThread(() -> {
                    // The authority is the package name plus ".fileprovider", for example
                    // com.example.xyfz.fileprovider, as UpdateTest expects.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
