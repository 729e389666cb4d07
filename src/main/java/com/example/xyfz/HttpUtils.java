/*
 * Fetches a URL with a plain GET and parses the whole body as a single JSON object.
 */
package com.example.xyfz;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

public class HttpUtils {
    // GET url, 返回 JSON; HTTP 错误或非 JSON 时抛出异常
    public static JSONObject getJson(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            // Lines are rejoined with "\n", so breaks inside the body survive but a final one is
            // dropped; the finally block still disconnects when parsing throws.
            return new JSONObject(reader.lines().collect(Collectors.joining("\n")));
        } finally {
            conn.disconnect();
        }
    }
}
