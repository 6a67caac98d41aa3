/*
 * Robolectric tests for the Scan tab: typing a vehicle registration, scanning a licence barcode,
 * cancelling a scan and taking a photo. scanTab registers the resident, starts the app, waits for
 * the estate's settings and selects the tab by its title. tapRow then delivers a real touch to the
 * matching row. Scan results are handed to the main activity by hand, and the tests check the
 * result screen, the wake lock, the logs and the photo written by the camera step. find searches a
 * view tree depth first, and shows uses it to look for a TextView with exact text.
 */
package com.galvanix.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.scan.ScanResultActivity;
import com.google.android.material.tabs.TabLayout;
import com.microblink.activity.Pdf417ScanActivity;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.results.barcode.BarcodeDetailedData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Test
    public void typedRegistrationOpensTheResultScreenWithIt() {
        MainActivity main = scanTab();
        tapRow(main, R.string.enter_vehicle_registration);

        // The typed-registration row opens an androidx AlertDialog, and its input is the first
        // EditText in the window.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText("CA 123-456");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        ScanResultActivity result = TestSupport.next(main, ScanResultActivity.class);
        // The result screen shows the typed text exactly.
        assertTrue(shows(result, "CA 123-456"));
    }

    @Test
    public void scannedLicenceTextReachesTheResultScreen() {
        MainActivity main = scanTab();
        tapRow(main, R.string.scan_vehicle_drivers_license);
        // The licence row starts the PDF417 scanner.
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(Pdf417ScanActivity.class.getName(), scan.getComponent().getClassName());

        // What the scanner returns under a valid licence.
        Pdf417ScanResult licence = new Pdf417ScanResult("DL 0123456789 MOKOENA T", new BarcodeDetailedData(new byte[]{1, 2, 3}), false);
        Intent data = new Intent().putExtra("EXTRAS_RECOGNITION_RESULTS", new RecognitionResults(new BaseRecognitionResult[]{licence}));
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, data);
        TestSupport.idle();

        ScanResultActivity result = TestSupport.next(main, ScanResultActivity.class);
        assertTrue(shows(result, "DL 0123456789 MOKOENA T"));
        // "3 bytes" is the length of the raw data, new byte[]{1, 2, 3}.
        assertTrue(shows(result, "3 bytes"));
        // The licence's personal data stays out of the crash-report log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("MOKOENA")));
    }

    @Test
    public void cancelledScanOpensNothing() {
        MainActivity main = scanTab();
        tapRow(main, R.string.scan_vehicle_drivers_license);
        Intent scan = shadowOf(main).getNextStartedActivity();
        // A wake lock is held while the scanner runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The scanner runs under no valid licence: it refuses and returns no result.
        Pdf417ScanActivity scanner = Robolectric.buildActivity(Pdf417ScanActivity.class, scan).setup().get();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("licence key"));

        // The cancelled result is handed back, so nothing is started and the wake lock is
        // released.
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        TestSupport.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void photoIsTakenCompressedAndEncoded() throws Exception {
        MainActivity main = scanTab();
        tapRow(main, R.string.take_photo);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // The camera app writes its picture to the file it was given.
        File photos = new File(main.getFilesDir(), "photos");
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream file = new FileOutputStream(new File(photos, output.getLastPathSegment()))) {
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, file);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // The wait ends when the encoded image is logged and the photos directory is empty again.
        TestSupport.waitFor(() -> encodedPhoto() != null && photos.list().length == 0);

        byte[] jpeg = Base64.decode(encodedPhoto(), Base64.DEFAULT);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Only the bounds are decoded, which is enough to read the size.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        assertEquals(250, size.outWidth);
        // The width is scaled to 250; a proportional height for 1200×900 would be 187 or 188,
        // within the 1 to 250 allowed.
        assertTrue(size.outHeight > 0 && size.outHeight <= 250);
    }

    private static String encodedPhoto() {
        // "Encoded image: " is 15 characters, so substring(15) leaves the Base64 text; null until
        // that log appears.
        return ShadowLog.getLogsForTag("Scan").stream().filter(log -> log.msg.startsWith("Encoded image: "))
                .map(log -> log.msg.substring(15)).findFirst().orElse(null);
    }

    private static MainActivity scanTab() {
        TestSupport.registeredAs(TestSupport.RESIDENT);
        MainActivity main = TestSupport.startApp();
        // The estate's settings arrive and the tabs are rebuilt from them.
        TestSupport.waitFor(() -> !AppData.getInstance().getMobileAppInformationLink().isEmpty());
        TabLayout tabs = main.findViewById(R.id.tabs);
        String title = main.getString(R.string.main_tab_scan);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
        TestSupport.idle();
        return main;
    }

    /** A finger tap on the list row with this label, as the touch screen delivers it. */
    private static void tapRow(MainActivity main, int label) {
        // Only the rows laid out as the RecyclerView's children are searched.
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.tab_content).getView().findViewById(R.id.recycler);
        String text = main.getString(label);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(find(row, TextView.class).getText().toString())) {
                // The row's centre, in the list's own coordinates, since getLeft and getTop are
                // relative to the list.
                float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                // A down and then an up 50 ms later at the same point make a tap.
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                TestSupport.idle();
                return;
            }
        }
        // No row carried the label.
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text) != null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    /**
     * A pre-order depth-first search that returns the first match. A null text matches any view of
     * the type, and a non-null text assumes the type is a TextView.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
