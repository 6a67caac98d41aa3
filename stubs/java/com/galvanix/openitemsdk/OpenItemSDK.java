// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.APIHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Scanner;

public class OpenItemSDK {
    private static final String TAG = "OpenItemSDK";
    // Recordings waiting to be sent to the server; UploadFilesTask empties this folder.
    public static final String RECORDINGS_FOLDER = "recordings";

    private static Context context;
    private static OpenItemSDK instance;

    private Location location;

    public static void initialize(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized OpenItemSDK getInstance() {
        if (instance == null) {
            instance = new OpenItemSDK();
        }
        return instance;
    }

    public static void setLocation(Location location) {
        getInstance().location = location;
    }

    public Location getLocation() {
        return location;
    }

    /** Deletes the files in each named folder under the app's files dir. */
    public static class DeleteFilesTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... folders) {
            int deleted = 0;
            for (String folder : folders) {
                File[] files = new File(context.getFilesDir(), folder).listFiles();
                if (files == null) continue;
                for (File file : files) {
                    if (file.isFile() && file.delete()) deleted++;
                }
            }
            Log.d(TAG, "DeleteFilesTask deleted " + deleted + " file(s)");
            return deleted;
        }
    }

    /** Writes a short device summary and the app's log buffer to files dir/params[0]; params[1] is the member number. */
    public static class SaveLogsToFileTask extends AsyncTask<String, Void, File> {
        @Override
        protected File doInBackground(String... params) {
            File file = new File(context.getFilesDir(), params[0]);
            try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
                out.println("Member: " + (params.length > 1 ? params[1] : ""));
                out.println("Date: " + new Date());
                out.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
                out.println();
                try {
                    Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
                    Scanner scanner = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
                    out.print(scanner.hasNext() ? scanner.next() : "");
                } catch (Exception e) {
                    out.println("(log buffer not available: " + e + ")");
                }
                Log.i(TAG, "Logs saved to " + file.getPath());
                return file;
            } catch (Exception e) {
                Log.e(TAG, "Could not save logs", e);
                return null;
            }
        }
    }

    /** Sends each pending recording to the server (Cases/UploadRecording) and deletes it once accepted. */
    public static class UploadFilesTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            File[] files = new File(context.getFilesDir(), RECORDINGS_FOLDER).listFiles();
            if (files == null || OpenItemData.getInstance().getBaseUrl().isEmpty()) return 0;
            int uploaded = 0;
            for (File file : files) {
                HttpURLConnection connection = null;
                try {
                    String url = APIHelper.appendDefaultParameters(APIHelper.getBaseUrlWithPathString("Cases/UploadRecording")
                            + "?FileName=" + URLEncoder.encode(file.getName(), "UTF-8"));
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                    int code = connection.getResponseCode();
                    if (code >= 200 && code < 300 && file.delete()) uploaded++;
                    else Log.w(TAG, "Upload of " + file.getName() + " answered HTTP " + code);
                } catch (Exception e) {
                    Log.e(TAG, "Upload of " + file.getName() + " failed", e);
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            return uploaded;
        }
    }
}
