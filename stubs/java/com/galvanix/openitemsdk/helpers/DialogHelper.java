// Stand-in for the maker's SDK (not served): DialogHelper, written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.galvanix.openitemsdk.helpers.communication.IDisplayItem;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DialogHelper {
    private static final String TAG = "DialogHelper";

    private static ProgressDialog progressDialog;

    public interface ListDialogItem {
        String getTitle();
        String getItem();
    }

    public interface ListDialogListener {
        void onItemSelected(DialogInterface dialog, int position, String value);
    }

    public interface NumberEnteredListener {
        void numberEntered(String number);
        void cancel();
    }

    public interface yesNoDialogListener {
        void yesButtonClicked();
        void noButtonClicked();
    }

    public static ListDialogItem listDialogItemString(final String value) {
        return new ListDialogItem() {
            @Override
            public String getTitle() {
                return value;
            }

            @Override
            public String getItem() {
                return value;
            }
        };
    }

    public static void showAlertDialog(Context context, String message) {
        showAlertDialog(context, null, message, null);
    }

    public static void showAlertDialog(Context context, String title, String message) {
        showAlertDialog(context, title, message, null);
    }

    public static void showAlertDialog(WeakReference<Context> context, String title, String message, DialogInterface.OnClickListener listener) {
        if (context != null && context.get() != null) {
            showAlertDialog(context.get(), title, message, listener);
        }
    }

    public static void showAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        show(context, new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .create(), message);
    }

    public static void showConfirmDialog(Context context, String title, String message, String yesText, String noText, final yesNoDialogListener listener) {
        show(context, new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesText, (dialog, which) -> listener.yesButtonClicked())
                .setNegativeButton(noText, (dialog, which) -> listener.noButtonClicked())
                .setOnCancelListener(dialog -> listener.noButtonClicked())
                .create(), message);
    }

    public static void showEnterMobileNumberDialog(Context context, String title, final NumberEnteredListener listener) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        show(context, new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String number = input.getText().toString().trim();
                    if (number.isEmpty()) {
                        listener.cancel();
                    } else {
                        listener.numberEntered(number);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.cancel())
                .setOnCancelListener(dialog -> listener.cancel())
                .create(), title);
    }

    public static void showListDialog(String title, final ArrayList<ListDialogItem> items, int itemLayout, Context context, final ListDialogListener listener) {
        List<String> titles = new ArrayList<>();
        for (ListDialogItem item : items) {
            titles.add(item.getTitle());
        }
        show(context, new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(new ArrayAdapter<>(context, itemLayout, titles),
                        (dialog, which) -> listener.onItemSelected(dialog, which, items.get(which).getItem()))
                .create(), title);
    }

    public static void showListDialogOfDisplayItem(String title, final ArrayList<? extends IDisplayItem> items, int itemLayout, Context context, final ListDialogListener listener) {
        List<String> titles = new ArrayList<>();
        for (IDisplayItem item : items) {
            titles.add(item.toString());
        }
        show(context, new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(new ArrayAdapter<>(context, itemLayout, titles),
                        (dialog, which) -> listener.onItemSelected(dialog, which, items.get(which)._id()))
                .create(), title);
    }

    public static void showInternetDisconnected(WeakReference<View> view) {
        if (view != null && view.get() != null) {
            Snackbar.make(view.get(), "No internet connection. Please check your connection and try again.", Snackbar.LENGTH_LONG).show();
        }
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showProgressDialog(Context context, String message) {
        showProgressDialog(context, message, null);
    }

    public static void showProgressDialog(Context context, String message, DialogInterface.OnCancelListener cancelListener) {
        hideProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancelListener != null);
        progressDialog.setOnCancelListener(cancelListener);
        show(context, progressDialog, message);
    }

    public static void hideProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.w(TAG, "Could not dismiss the progress dialog", e);
            }
            progressDialog = null;
        }
    }

    /** Shows the image (the bitmap if given, else loaded from imageUrl); pinch to zoom. */
    public static void showZoomableImageDialog(String imageUrl, Bitmap bitmap, Context context) {
        final ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(context).load(imageUrl).into(image);
        }
        final ScaleGestureDetector detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float scale = Math.max(1f, Math.min(image.getScaleX() * d.getScaleFactor(), 5f));
                image.setScaleX(scale);
                image.setScaleY(scale);
                return true;
            }
        });
        image.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });
        show(context, new AlertDialog.Builder(context)
                .setView(image)
                .setPositiveButton(android.R.string.ok, null)
                .create(), imageUrl);
    }

    /** A context that cannot hold a window (e.g. the application context) gets a toast instead. */
    private static void show(Context context, Dialog dialog, String fallbackText) {
        try {
            dialog.show();
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not show dialog", e);
            if (fallbackText != null) {
                Toast.makeText(context.getApplicationContext(), fallbackText, Toast.LENGTH_LONG).show();
            }
        }
    }
}
