// Stand-in for the maker's SDK (not served): DownloadHelper, written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DownloadHelper {
    private static final String TAG = "DownloadHelper";
    public static final int REQUEST_CODE_DOWNLOAD_PERMISSION = 176;

    private static final Set<String> DOWNLOAD_EXTENSIONS = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "csv", "txt", "zip",
            "png", "jpg", "jpeg", "gif", "mp3", "mp4"));

    /** True for links to files (by extension) rather than pages. */
    public static boolean isDownloadSupported(String url) {
        if (url == null) {
            return false;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension != null && DOWNLOAD_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Before Android 10 the public Downloads folder needs WRITE_EXTERNAL_STORAGE: if it is missing it is
     * requested (code 176) and false is returned.
     */
    public static boolean checkDownloadPermission(Context context, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_DOWNLOAD_PERMISSION);
        return false;
    }

    /** Hands the file to the system DownloadManager (into Downloads, with a notification to open it). */
    public static void downloadFileFromURL(Context context, String url, String fileName) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);
            request.setMimeType(mimeTypeOf(fileName));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Toast.makeText(context, "Downloading " + fileName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Could not download " + url, e);
            Toast.makeText(context, "Could not download " + fileName, Toast.LENGTH_LONG).show();
        }
    }

    static String mimeTypeOf(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "application/pdf";
    }

    /**
     * execute(url, fileName): downloads the URL to files/downloads/fileName, then opens it with an
     * ACTION_VIEW intent through the app's FileProvider.
     */
    public static class PDFDownloadTask extends AsyncTask<String, Void, File> {
        private final Context context;

        public PDFDownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected File doInBackground(String... params) {
            String url = params[0];
            File dir = new File(context.getFilesDir(), "downloads");
            File file = new File(dir, params[1]);
            HttpURLConnection connection = null;
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Could not create " + dir);
                }
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                return file;
            } catch (IOException e) {
                Log.e(TAG, "Could not download " + url, e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(File file) {
            if (file == null) {
                Toast.makeText(context, "Could not download the file.", Toast.LENGTH_LONG).show();
                return;
            }
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeTypeOf(file.getName()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "No app is installed to open " + file.getName(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
