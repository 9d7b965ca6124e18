/*
 * Starts an HTTP GET on a new thread named DoGetRequest for each call and only logs the status
 * code and body, so the caller gets nothing back and is never told of a failure. Each call opens
 * its own connection with 10-second connect and read timeouts.
 */
package com.obvifen.base_lib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fire-and-forget HTTP GET for the game. The request runs on its own thread; nobody waits for the
 * answer, so status and body are only logged.
 */
public class DoNetRequest {
    private static final String TAG = "[Base]DoNetRequest";
    private static final int TIMEOUT_MS = 10 * 1000;

    private static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void DoGetRequest(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(url).openConnection();
                    con.setRequestMethod("GET");
                    con.setConnectTimeout(TIMEOUT_MS);
                    con.setReadTimeout(TIMEOUT_MS);
                    int code = con.getResponseCode();
                    // Codes of 400 and above carry their body on the error stream, which can be
                    // null, hence the check below.
                    InputStream is = code < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream();
                    StringBuilder body = new StringBuilder();
                    if (is != null) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                        String line;
                        while ((line = in.readLine()) != null) {
                            // readLine drops line breaks, so a body of "a\nb" is logged as "ab".
                            body.append(line);
                        }
                        in.close();
                    }
                    Log.i(TAG, "DoGetRequest url: " + url + ", code: " + code + ", response: " + body);
                } catch (IOException e) {
                    // Covers connect and read timeouts and malformed URLs, which are IOExceptions
                    // too.
                    Log.e(TAG, "DoGetRequest url: " + url + " failed: " + e);
                } finally {
                    // Runs whether the request succeeded or threw, so the connection is released
                    // either way.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }, "DoGetRequest").start();
    }
}
