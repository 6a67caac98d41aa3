// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.helpers.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** One request, run on the shared background executor; the delegate gets the result on the main looper. */
public class HttpRequestAsyncTask implements Runnable {
    private static final String TAG = "HttpRequestAsyncTask";
    private static final int TIMEOUT_MS = 15000;

    public interface HttpResponseDelegate {
        void onPostExecute(HttpResponseResult result);
    }

    private final String method;
    private final String url;
    private final String formBody;
    private final HttpResponseDelegate delegate;

    HttpRequestAsyncTask(String method, String url, String formBody, HttpResponseDelegate delegate) {
        this.method = method;
        this.url = url;
        this.formBody = formBody;
        this.delegate = delegate;
    }

    void execute() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(this);
    }

    @Override
    public void run() {
        HttpResponseResult result = new HttpResponseResult();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            // Every request names its member and device, as the estate's server identifies callers by them.
            connection.setRequestProperty("MemberNumber", OpenItemData.getInstance().getMemberNumber());
            connection.setRequestProperty("DeviceToken", Settings.Secure.getString(
                    OpenItemSDK.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            if (formBody != null) {
                byte[] bytes = formBody.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }

            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = "";
            if (in != null) {
                try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                    body = scanner.hasNext() ? scanner.next() : "";
                }
            }
            result.StringResult = body;

            String trimmed = body.trim();
            try {
                if (trimmed.startsWith("{")) {
                    result.JSONObjectResult = new JSONObject(trimmed);
                } else if (trimmed.startsWith("[")) {
                    result.JSONArrayResult = new JSONArray(trimmed);
                }
            } catch (JSONException e) {
                result.Error = e;
            }
            if (code >= 400) {
                result.Error = new IOException("HTTP " + code + ": " + body);
            }
        } catch (Exception e) {
            result.Error = e;
        } finally {
            if (connection != null) connection.disconnect();
        }

        if (result.Error != null) {
            Log.w(TAG, method + " " + url + " failed: " + result.Error);
        }
        if (delegate != null) {
            new Handler(Looper.getMainLooper()).post(() -> delegate.onPostExecute(result));
        }
    }
}
