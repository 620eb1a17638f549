package com.weldania.drivecam.mediarecorder;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.weldania.drivecam.CaptureService;
import com.weldania.drivecam.MainActivity;

public class TimeUpdateTask implements Runnable {

    public static final String TIME_UPDATE_VALUE = "time_update_value";

    /**
     * Written by start() and stop() on one thread and read by the loop on another, so it is
     * volatile.
     */
    private volatile Thread mThread;
    private long mStartTime;

    private Context mContext;

    public TimeUpdateTask(Context context) {
        this.mContext = context;
    }

    @Override
    public void run() {
        // Elapsed time is measured from the moment the thread starts running, not from when
        // start() was called.
        mStartTime = System.currentTimeMillis();

        // Broadcast the elapsed recording time once per second
        // A thread that stop() has cleared or start() has replaced ends here, so only the newest
        // one broadcasts.
        while (mThread == Thread.currentThread()) {
            Intent intent = new Intent(MainActivity.MAIN_ACTIVITY_FILTER);
            intent.putExtra(MainActivity.SERVICE_RECEIVER, CaptureService.TIME_UPDATE);
            intent.putExtra(TIME_UPDATE_VALUE, System.currentTimeMillis() - mStartTime);
            mContext.sendBroadcast(intent);

            SystemClock.sleep(1000L);
        }
    }

    public void start() {
        // A second start() while a thread exists is ignored.
        if (mThread == null) {
            mThread = new Thread(this);
            mThread.start();
        }
    }

    public void stop() {
        // Does not wait for the loop to end; the old thread ends at its next check, even when a
        // start() right after this has made a new one.
        mThread = null;
    }
}
