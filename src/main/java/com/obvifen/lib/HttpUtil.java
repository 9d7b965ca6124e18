/*
 * Sends form-encoded POST requests on a background thread, retrying until HTTP 200, then reports
 * to an `IQdPlatformCallback`. Each `doPostRequest4Retry` call starts a new thread. That thread
 * calls `doPostRequest` repeatedly, which encodes the non-empty parameters, sends them and wraps
 * the status code and body, or error text, in a `QdHttpResponseEntity`. Exceptions become code -1
 * and are never thrown. The callback receives code 0 on success or -1 when attempts run out, plus
 * a map whose `"result"` holds the last attempt's text.
 */
package com.obvifen.lib;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpUtil {


    /**
     * Defaults are a 10-second timeout and 3 retries, meaning up to 4 attempts.
     */
    public void doPostRequest4Retry(final String url, final Map<String, String> params, IQdPlatformCallback callback) {
        doPostRequest4Retry(url, params, 10, 3, callback);
    }

    public void doPostRequest4Retry(final String url, final Map<String, String> params,
                                           final int timeout, final int retryTimes, IQdPlatformCallback callback) {
        new Thread(() -> {

            // This stays 0 when the loop ends on HTTP 200.
            int code = 0;

            HashMap<String, Object> result = new HashMap<>();
            QdHttpResponseEntity response;

            // retry until HTTP 200; -1 once all retryTimes + 1 attempts have failed
            int num = 0;
            do {
                // With `retryTimes` 3, attempts run with `num` 1 to 4. Before a fifth attempt,
                // `num` is 4, which is at least 4, so the loop stops with -1. There is no delay
                // between attempts.
                if (num >= retryTimes + 1) {
                    code = -1;
                    break;
                }
                num++;
                response = doPostRequest(url, params, timeout);
                // Overwritten on each attempt, so the callback sees only the last response or
                // error text.
                result.put("result", response.getResult());
                Log.d("Http", "doPostRequest url:" + url + ", params:" + params + ", response:" + response.getResult());
            } while (response.getCode() != HttpURLConnection.HTTP_OK);


            if (null != callback) {
                // Called on the worker thread, not the main thread.
                callback.onCallback(code, result);
            }

        }).start();
    }

    private QdHttpResponseEntity doPostRequest(final String url, final Map<String, String> params, final int timeout) {
        QdHttpResponseEntity qdHttpResponseEntity = new QdHttpResponseEntity();

        HttpURLConnection con = null;

        try {
            // 1.获得连接
            URL url2 = new URL(url);

            con = (HttpURLConnection) url2.openConnection();

            // 2.设置连接超时
            con.setConnectTimeout(timeout * 1000);
            // 3.设置下载超时
            con.setReadTimeout(timeout * 1000);
            // 4.设置请求参数
            // 5.设置请求方式：post

            con.setDoInput(true); // 使用 URL 连接进行输入
            con.setDoOutput(true); // 使用 URL 连接进行输出

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            StringBuffer content = new StringBuffer();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // 处理每一个键值对
                String key = entry.getKey();
                String value = entry.getValue();

                // Entries with an empty key or value are left out of the body entirely.
                if (TextUtils.isEmpty(value) || TextUtils.isEmpty(key)) {
                    continue;
                }


                content.append(URLEncoder.encode(key, "UTF-8"));
                content.append("=");
                content.append(URLEncoder.encode(value, "UTF-8"));
                content.append("&");

            }
            // Removes the trailing "&". For example, {a=1, b="x y"} becomes "a=1&b=x+y", since
            // URLEncoder turns a space into "+". Pair order follows the map's iteration order.
            if (content.length() > 0) {
                content.deleteCharAt(content.length() - 1);
            }


            // After URL encoding, every character is ASCII, so the default charset does not change
            // the bytes.
            byte[] bytes = content.toString().getBytes();
            OutputStream out = con.getOutputStream();

            out.write(bytes);

            // 刷新输出流并关闭
            out.flush();
            out.close();


            // 7.获得响应码
            int code = con.getResponseCode();

            // 8.对成功或失败不同操作
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();

                // 创建一个 BufferedReader 对象以读取响应
                BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                String line;
                StringBuilder response = new StringBuilder();
                // `readLine` strips line breaks, so a multi-line body is joined without newlines.
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }

                qdHttpResponseEntity.setCode(code);
                qdHttpResponseEntity.setResult(response.toString());

                in.close();
                is.close();

            } else {
                // On a non-200 status the body is not read; the result carries a message with the
                // status code.
                qdHttpResponseEntity.setCode(code);
                qdHttpResponseEntity.setResult("Error occur when try to visit the url:" + url2 + " using HttpURLConnection, statusCode:" + code);
            }

        } catch (Exception e) {
            // Any failure, including a bad URL or a timeout, yields -1. Since -1 is not 200, the
            // caller retries.
            qdHttpResponseEntity.setCode(-1);
            qdHttpResponseEntity.setResult("Error occur execute HttpRemoteProxy.performImpl(), the caused by " + e);

        } finally {
            // Runs on every path, so the connection is released after both success and failure.
            if (con != null) {
                con.disconnect();
            }
        }

        return qdHttpResponseEntity;
    }
}
