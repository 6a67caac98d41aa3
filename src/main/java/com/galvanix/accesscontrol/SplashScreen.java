/*
 * Shows a splash image for about one second, then opens MainActivity and closes itself.
 */
package com.galvanix.accesscontrol;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

public class SplashScreen extends AppCompatActivity {
    private final int SPLASH_DISPLAY_LENGTH = 1000;
    private ImageView imgSplashScreen;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.spash_screen);
        imgSplashScreen = findViewById(R.id.imgSplashScreen);
        Glide.with(imgSplashScreen.getContext()).load(R.drawable.splash).into(imgSplashScreen);
        // The no-argument Handler binds to the main thread's looper here, so after
        // SPLASH_DISPLAY_LENGTH (1000 ms) the runnable starts MainActivity on the UI thread.
        new Handler().postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class));

            // Finishing removes the splash from the back stack; any failure here is reported to
            // Crashlytics.
            try {
                finish();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        },SPLASH_DISPLAY_LENGTH);
    }
}
