/*
 * Fetches a JSON record from the given URL through HttpUtils and, when its version exceeds
 * currentVersion, stores a new ApkUpdater in a shared static field.
 */
package com.example.xyfz;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class UpdateUtils {

    public interface updateCallback{
        void callback(int statusCode);
    }
    static ApkUpdater apkUpdater;
    public static void checkUpdate(AppCompatActivity activity,int currentVersion,String url) throws Exception {
        JSONObject json = HttpUtils.getJson(url);
        // Missing keys make getInt throw, and the exception reaches the caller.
        int version = json.getInt("version");
        int minVersion = json.getInt("minVersion");
        if(version > currentVersion){//需要升级
           apkUpdater = new ApkUpdater(activity);
        }
    }

}
