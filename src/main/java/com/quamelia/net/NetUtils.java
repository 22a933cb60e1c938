/*
 * Blocking HTTP GET helper that turns any failure into null, so callers treat null as nothing
 * loaded without catching exceptions. It must not run on Android's main thread, which is why
 * BasicActivity calls it from a worker thread.
 */
package com.quamelia.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetUtils {

    /** The body of a successful GET; null with no answer or an error status. */
    public static String executeGetRequest(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, 304 gives
            // 3 and 404 gives 4, and both of those return null.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // All bytes are collected before decoding, so a multi-byte UTF-8 character split
                // across two reads still decodes correctly.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            Log.w("NetUtils", "GET " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
