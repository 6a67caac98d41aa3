// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class APIHelper {
    private static final String TAG = "APIHelper";
    private static final int REACHABLE_TIMEOUT_MS = 5000;

    public interface OperationResultListener {
        void gotOperationResult(boolean bSuccess, String resultData, APIHelper.OperationResult operationResult) throws Exception;
    }

    public interface ReachableCallback {
        void onReachableChecked(boolean reachable);
    }

    public interface SignOutCallback {
        void onSignOutResult(boolean success, JSONObject data);
    }

    /** The server's verdict on an operation: ReturnCode 200, or a 2xx reply without a ReturnCode. */
    public static class OperationResult {
        private final boolean success;

        OperationResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    private final Activity activity;
    private volatile Date lastReachableChecked;

    public APIHelper(Activity activity, View view) {
        this.activity = activity;
    }

    public static String getBaseUrlWithPathString(String path) {
        String baseUrl = OpenItemData.getInstance().getBaseUrl();
        String base = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
        String tail = path == null ? "" : path.replaceAll("^/+", "");
        return base + "/" + tail;
    }

    /**
     * Adds the member number and device token as query parameters to the estate's API URLs; other
     * links (an estate's information page or file, wherever it is hosted) are left as they are.
     */
    public static String appendDefaultParameters(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith(OpenItemData.getInstance().getBaseUrl())) return url;
        String separator = !url.contains("?") ? "?" : (url.endsWith("?") || url.endsWith("&")) ? "" : "&";
        return url + separator + "MemberNumber=" + StringHelper.UTF8URLEncode(OpenItemData.getInstance().getMemberNumber())
                + "&DeviceToken=" + StringHelper.UTF8URLEncode(deviceToken());
    }

    private static String deviceToken() {
        return Settings.Secure.getString(OpenItemSDK.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Opens a TCP connection to the base URL's host and port; the callback runs on the main thread. */
    public void doWithReachableCheck(ReachableCallback callback) {
        String baseUrl = OpenItemData.getInstance().getBaseUrl();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            boolean reachable = false;
            try (Socket socket = new Socket()) {
                URL url = new URL(baseUrl);
                int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                socket.connect(new InetSocketAddress(url.getHost(), port), REACHABLE_TIMEOUT_MS);
                reachable = true;
            } catch (Exception e) {
                Log.d(TAG, "Server not reachable: " + e);
            }
            lastReachableChecked = new Date();
            final boolean result = reachable;
            new Handler(Looper.getMainLooper()).post(() -> callback.onReachableChecked(result));
        });
    }

    public String getLastReachableCheckedDateString() {
        Date checked = lastReachableChecked;
        return checked == null ? "" : new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(checked);
    }

    public void postFormDataOperationResult(String url, Map<String, String> formData, OperationResultListener listener) {
        HttpClientHelper.volleyPOSTFormData(url, formData, result -> {
            boolean delivered = result.Error == null;
            boolean success = delivered;
            if (delivered && result.JSONObjectResult != null && result.JSONObjectResult.has("ReturnCode")) {
                success = result.JSONObjectResult.optInt("ReturnCode") == 200;
            }
            String resultData = result.StringResult != null ? result.StringResult : String.valueOf(result.Error);
            try {
                listener.gotOperationResult(delivered, resultData, new OperationResult(success));
            } catch (Exception e) {
                ExceptionHelper.handleException(activity, e);
            }
        });
    }

    /** Tells the server this device signs out; the reply (ReturnCode, Message) goes to the callback. */
    public void signOut(String otp, SignOutCallback callback) {
        Map<String, String> form = new HashMap<>();
        form.put("MemberNumber", OpenItemData.getInstance().getMemberNumber());
        form.put("DeviceToken", deviceToken());
        form.put("OTP", otp);
        HttpClientHelper.volleyPOSTFormData(getBaseUrlWithPathString("Contacts/SignOut"), form, result -> {
            JSONObject data = result.JSONObjectResult;
            boolean success = result.Error == null && data != null && data.optInt("ReturnCode") == 200;
            callback.onSignOutResult(success, data);
        });
    }
}
