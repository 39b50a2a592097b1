/*
 * Shows a splash layout, then opens ActivityAerocraft from a background thread once the loading
 * delay has passed and the activity is resumed. onPause and onPostResume flip a volatile flag the
 * thread polls every 2 ms; onDestroy interrupts the thread to end either wait. Launch and finish
 * run on the UI thread.
 */
package com.activity;

import android.content.Intent;
import android.os.Bundle;

import com.xxh.syubea.R;

public class ActivityStart extends ui.BaseActivity {
    static boolean isResumed(ActivityStart activityStart) {
        return activityStart.resumed;
    }
    private SplashThread splashThread = null;
    /**
     * Starts true, so if no pause happens the thread launches right after its sleep; volatile
     * because the UI thread writes it and the splash thread reads it.
     */
    private volatile boolean resumed = true;
    private void startSplashThread() {
        if (splashThread == null) {
            splashThread = new SplashThread();
            splashThread.start();
        }
    }

    public class SplashThread extends Thread {
        public boolean interrupted = false;

        @Override
        public void run() {
            long delay = 0L;

            long LOADING_DELAY = 1500;

            // Make sure we meet the loading delay
            long elapsed = measureElapsed();
            // With elapsed 0 the sleep is 1500 ms; an elapsed time over 1500 leaves delay 0 and
            // skips the sleep.
            if (elapsed <= LOADING_DELAY) {
                delay += LOADING_DELAY - elapsed;
            }


            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupted sleep skips the polling below and the launch.
                    interrupted = true;
                }
            }

            // Polling on activity resumed, until onDestroy interrupts the thread
            while (!interrupted && !isResumed(ActivityStart.this)) {
                try {
                    // An interrupt arriving between sleeps stays pending, so the next sleep throws
                    // at once and the loop still ends.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    interrupted = true;
                    break;
                }
            }

            if (!interrupted) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Open main activity
                        Intent intent = new Intent(ActivityStart.this, ActivityAerocraft.class);
                        // If ActivityAerocraft is already in the task, CLEAR_TOP with SINGLE_TOP
                        // removes the activities above it and hands it this intent instead of
                        // creating another instance.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);

                        // Close this activity
                        finish();
                    }
                });
            }
        }
    }
    private long measureElapsed() {
        long startTime = System.currentTimeMillis();
        return System.currentTimeMillis() - startTime;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_start);
        startSplashThread();
    }

    @Override
    protected void onDestroy() {
        // A splash left before its delay ends opens nothing, and its thread ends.
        splashThread.interrupt();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
    }
}
