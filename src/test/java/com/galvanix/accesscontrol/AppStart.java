/*
 * Starts the app under Robolectric against the test server, optionally as an already registered
 * resident. It then prints the screen the app shows, its tabs and any activity it started, and
 * saves a picture of its window.
 */
package com.galvanix.accesscontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start command: runs the app from its launcher screen and shows what is up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // -Dresident=<number> starts behind the licence, as that resident's enrolled phone.
        String resident = System.getProperty("resident", "");
        TestSupport.server();
        if (!resident.isEmpty()) {
            TestSupport.registeredAs(resident);
        }
        Activity main = TestSupport.startApp();
        if (!resident.isEmpty()) {
            TabLayout tabs = main.findViewById(R.id.tabs);
            // For a registered start, printing waits until the tab bar holds more than one tab.
            TestSupport.waitFor(() -> tabs.getTabCount() > 1);
        }

        System.out.println("Started: " + main.getClass().getSimpleName() + " \"" + main.getTitle() + "\"");
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("  tab: " + tabs.getTabAt(i).getText());
        }
        // Only the first queued activity start is reported; reading it removes it from the
        // shadow's queue.
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started != null) {
            System.out.println("  opened: " + started.getComponent().getShortClassName());
        }
        View root = main.getWindow().getDecorView();
        // NATIVE graphics mode makes draw render real pixels; createBitmap throws if the view was
        // laid out with zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative and resolves against the working directory; the target directory
        // must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: target/main-activity.png");
    }
}
