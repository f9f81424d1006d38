package info.pelnolor.heatmap.timer;

import android.os.Handler;

import info.pelnolor.heatmap.MainActivity;

/**
 * Runs activity.onTimerTick() on the UI thread and then reposts itself until stop() is called. The
 * no-argument Handler binds to the constructing thread's Looper.
 */
public class UpdateTicker implements Runnable {
    private final Handler handler = new Handler();
    private MainActivity activity;

    public void run() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Exceptions are swallowed so one failing tick doesn't stop the rescheduling.
                    activity.onTimerTick();
                } catch (Exception e) {
                }
            }
        });
        // Reschedules itself every 200 ms.
        handler.postDelayed(this, 200);
    }

    /** Removes the pending repost; the activity calls this when it is destroyed. */
    public void stop() {
        handler.removeCallbacks(this);
    }

    public UpdateTicker(MainActivity activity) {
        this.activity = activity;
    }
}
