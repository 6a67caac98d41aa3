// Stand-in for the maker's SDK (not served): RecordingService, written from the app's calls.
package com.galvanix.openitemsdk.ivr;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.galvanix.openitemsdk.OpenItemSDK;

import java.io.File;

/** A bound service that records the microphone to files/recordings/<name>.amr (AMR narrow band),
 * where OpenItemSDK.UploadFilesTask picks it up. */
public class RecordingService extends Service {
    private static final String TAG = "RecordingService";

    public class RecordingBinder extends Binder {
        public RecordingService getService() {
            return RecordingService.this;
        }
    }

    private final IBinder binder = new RecordingBinder();
    private MediaRecorder recorder;
    private long startedAt;
    private long stoppedAt;

    public File audiofile;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void startRecording(String name) {
        stopRecording();
        File dir = new File(getFilesDir(), OpenItemSDK.RECORDINGS_FOLDER);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "Could not create " + dir);
        }
        audiofile = new File(dir, name + ".amr");
        recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(this) : new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(audiofile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            startedAt = SystemClock.elapsedRealtime();
            stoppedAt = 0;
            Log.d(TAG, "Recording to " + audiofile);
        } catch (Exception e) {
            Log.e(TAG, "Could not start recording to " + audiofile, e);
            recorder.release();
            recorder = null;
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "Recording stopped before any audio was captured", e);
            }
            recorder.release();
            recorder = null;
            stoppedAt = SystemClock.elapsedRealtime();
        }
    }

    /** Seconds recorded so far (or in total, once stopped). */
    public long getRecordingDuration() {
        if (startedAt == 0) {
            return 0;
        }
        long end = recorder != null ? SystemClock.elapsedRealtime() : stoppedAt;
        return (end - startedAt) / 1000;
    }

    @Override
    public void onDestroy() {
        stopRecording();
        super.onDestroy();
    }
}
