// Stand-in for the maker's SDK (not served): CopyFileTask, written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.galvanix.openitemsdk.OpenItemSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies one file into each folder given to execute(...); the folders are relative to the app's
 * files dir (e.g. "/client/sharing"). The listener gets the copies made (empty if none).
 */
public class CopyFileTask extends AsyncTask<String, Void, File[]> {
    private static final String TAG = "CopyFileTask";

    public interface CopyFileListener {
        void onFilesCopied(File[] destinations);
    }

    private final File source;
    private final CopyFileListener listener;

    public CopyFileTask(File source, CopyFileListener listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    protected File[] doInBackground(String... folders) {
        List<File> copies = new ArrayList<>();
        if (source == null || !source.isFile()) {
            Log.w(TAG, "Nothing to copy: " + source);
            return new File[0];
        }
        File root = OpenItemSDK.getContext().getFilesDir();
        for (String folder : folders) {
            File dir = new File(root, folder);
            File destination = new File(dir, source.getName());
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Could not create " + dir);
                }
                copy(source, destination);
                copies.add(destination);
            } catch (IOException e) {
                Log.e(TAG, "Could not copy " + source + " to " + destination, e);
            }
        }
        return copies.toArray(new File[0]);
    }

    @Override
    protected void onPostExecute(File[] destinations) {
        if (listener != null) {
            listener.onFilesCopied(destinations);
        }
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
