package com.galvanix.accesscontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.galvanix.accesscontrol.config.AppData;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.server.EstateServer;
import standin.server.LicenceServer;

/** Starts the stand-in servers and the app as its launcher does, and waits for its replies. */
public final class TestSupport {
    /** A resident on the data file's register, enrolled from the start (Oakridge Estate). */
    public static final String RESIDENT = "0821234567";
    /** A listed resident who has not enrolled yet. */
    public static final String NEW_RESIDENT = "0839876543";

    private static EstateServer server;

    private TestSupport() {
    }

    /** The estate's server, back in the data file's state; the licensing server (port 8124, as the app's strings say) runs too. */
    public static EstateServer server() {
        if (server == null) {
            server = EstateServer.start(0);
            try {
                LicenceServer.start(8124);
            } catch (UncheckedIOException alreadyRunning) {
                // Another test class of this run started it.
            }
        }
        server.reset();
        return server;
    }

    /** The state a granted licence lookup leaves: the estate's server, name and key. */
    public static void behindLicence() {
        AppData data = AppData.getInstance();
        data.setBaseUrl(server().baseUrl());
        data.setClientName("Oakridge Estate");
        data.setClientConfigKey("oakridge");
    }

    /** Behind the licence, with this phone enrolled as the resident. */
    public static void registeredAs(String number) {
        behindLicence();
        server.enrol(number, Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID));
        AppData.getInstance().setMemberNumber(number);
        AppData.getInstance().setIsRegistered(true);
    }

    /** Creates the manifest's providers that the app's code relies on, as a device does at the app's start; then runs the launcher screen through its delay and starts the screen it opens. */
    public static MainActivity startApp() {
        forgetFileProviderRoots();
        Robolectric.setupContentProvider(PicassoProvider.class);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Each test gets a new files folder, but FileProvider keeps the roots of the first app it served. */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " to start, got " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (replies arrive from background threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /** Runs the main looper until no request is in flight and every reply has landed. */
    public static void settle() {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
    }

    /** The address book as the system picker leaves it: the picked phone row, with its name and number. */
    public static Intent pickedFromAddressBook(String name, String number) {
        MatrixCursor row = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
        row.addRow(new Object[]{name, number});
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return row;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
        return new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1"));
    }

    /** Whether the server's case was created on that day. */
    public static boolean createdOn(JSONObject booked, Date day) {
        return booked.optString("CreationDate").startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
