// Stand-in for the maker's SDK (not served): PhotoHelper, written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Camera photos go to files/photos and are shared with the camera app through `<package>.fileprovider`. */
public class PhotoHelper {
    private static final String TAG = "PhotoHelper";
    public static final String PHOTOS_FOLDER = "photos";

    public interface CompressImageListener {
        void onCompressed(Uri compressedImageUri, File file) throws Exception;
    }

    private final Activity activity;
    private final Fragment fragment;
    private File imageFile;
    private Uri imageUri;

    public PhotoHelper(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Starts the camera app; the result comes back to the fragment (or activity) with requestCode. */
    public void takePhoto(String fileName, int requestCode) {
        imageFile = new File(photosDir(), fileName);
        imageUri = uriForFile(imageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public Uri getImageUri() {
        return imageUri;
    }

    /**
     * Scales the image down to fit maxWidth x maxHeight and writes it as a JPEG of the given quality
     * (0-100) beside the photo, on a background thread; the listener is called on the main thread.
     */
    public void compressImageFromFile(final Uri uri, final int maxWidth, final int maxHeight, final int quality, final CompressImageListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream in = open(uri)) {
                    BitmapFactory.decodeStream(in, null, bounds);
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                    options.inSampleSize *= 2;
                }
                Bitmap bitmap;
                try (InputStream in = open(uri)) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }
                if (bitmap == null) {
                    throw new IOException("Could not decode image " + uri);
                }
                float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
                if (scale < 1f) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                }
                String name = imageFile != null ? imageFile.getName() : System.currentTimeMillis() + ".jpg";
                final File compressed = new File(photosDir(), "compressed_" + name);
                try (OutputStream out = new FileOutputStream(compressed)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                }
                final Uri compressedUri = uriForFile(compressed);
                mainHandler.post(() -> {
                    try {
                        listener.onCompressed(compressedUri, compressed);
                    } catch (Exception e) {
                        Log.e(TAG, "Error handling the compressed image", e);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Could not compress image " + uri, e);
            }
        });
    }

    public static byte[] readFileToBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private InputStream open(Uri uri) throws IOException {
        if (imageFile != null && uri.equals(imageUri)) {
            return new FileInputStream(imageFile);
        }
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Could not open " + uri);
        }
        return in;
    }

    private File photosDir() {
        File dir = new File(activity.getFilesDir(), PHOTOS_FOLDER);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "Could not create " + dir);
        }
        return dir;
    }

    private Uri uriForFile(File file) {
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }
}
