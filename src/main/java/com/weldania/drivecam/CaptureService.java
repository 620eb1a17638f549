/*
 * Runs video recording as an Android service. On creation it reads the part length from
 * preferences, shows a notification and starts recording through CameraManager and
 * MediaRecorderManager, using the surface holder that MainActivity publishes in a static field, so
 * that holder must exist before the service is created. Results reach the activity as broadcasts
 * carrying one of the int codes below under MainActivity.SERVICE_RECEIVER. When a part length is
 * set, a delayed handler message stops and restarts recording each time it elapses. The lock flag
 * set by the activity is passed to the recorder when a part is released and is cleared after each
 * stop.
 */
package com.weldania.drivecam;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.weldania.drivecam.camera.CameraManager;
import com.weldania.drivecam.mediarecorder.MediaRecorderManager;
import com.weldania.drivecam.mediarecorder.TimeUpdateTask;
import com.weldania.drivecam.notifications.CaptureNotification;

import java.io.IOException;

public class CaptureService extends Service {
	private final static String TAG = "RecorderService";

	private CaptureServiceBinder mCaptureServiceBinder = new CaptureServiceBinder();
	private MediaRecorderManager mMediaRecorder;
	private SurfaceHolder mSurfaceHolder;
	private CaptureNotification mCaptureNotification;
	private TimeUpdateTask mTimeUpdateTask;
	private boolean mRecordingStatus;
	/**
	 * Toggled by the activity's lock button and reset to false in the finally of both stop paths,
	 * so each new part starts unlocked.
	 */
	private boolean isLocked = false;

	/**
	 * Part length in milliseconds; 0 means no splitting, so no restart message is ever scheduled.
	 */
	private int mCaptureInterval = 0;

	public final class CaptureServiceBinder extends Binder {
		public CaptureService getService() {
			return CaptureService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mCaptureServiceBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind when the activity binds
		// again after unbinding.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mRecordingStatus = false;
		mSurfaceHolder = MainActivity.mSurfaceHolder;

		mCaptureNotification = new CaptureNotification(getApplicationContext());
		mTimeUpdateTask = new TimeUpdateTask(getApplicationContext());

		mCaptureInterval = getCaptureIntervalTime();

		// Shown before recording starts, since every failure path, a full disk included, hides it
		// again.
		mCaptureNotification.showNotification();

		try {
			if (!mRecordingStatus) {
				if (!startRecording()) {
					fail();
					return;
				}
			}
		} catch (RuntimeException ex) {
			fail();
			return;
		}
	}

	@Override
	public void onDestroy() {
		mRecordingStatus = false;
		mCaptureNotification.hideNotification();

		super.onDestroy();
	}

	/**
	 * Returns false only for runtime errors, and callers then call fail(). When the recorder
	 * cannot be prepared, it sends SPACE_FAIL itself, which stops the service, and still returns
	 * true, so START_FAIL is not sent as well.
	 */
	public boolean startRecording() {
		try {
			CameraManager.setCameraParameters(CameraManager.getInstance().getCamera());
			mMediaRecorder = new MediaRecorderManager(this, CameraManager.getInstance().getCamera());

			try {
				if (!mMediaRecorder.prepareRecorder(mSurfaceHolder)) {
					spaceFail();
					mCaptureNotification.hideNotification();
				} else
				{
					mMediaRecorder.startRecord();
					// Each successful start schedules one restart, so parts chain: with 300000 ms
					// a new part begins every five minutes.
					if (mCaptureInterval > 0) {
						mHandler.sendEmptyMessageDelayed(NEW_CAPTURE, mCaptureInterval);
					}
					mTimeUpdateTask.start();
					newCaptureStart();
				}
			}
			catch (RuntimeException ex) {
				// The camera is released and cleared in CameraManager, so no later call uses it.
				CameraManager.getInstance().getCamera().release();
				CameraManager.getInstance().setCamera();
				return false;
			}

			mRecordingStatus = true;
		}
		catch (IllegalStateException ex) {
			Log.d(TAG, ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The pending restart message is removed before the recorder stops, so it cannot fire during
	 * teardown. If any step throws, the recorder is released with true instead. Nothing happens
	 * when the camera is already cleared, and true is always returned.
	 */
	public boolean stopRecording() {
		if (CameraManager.getInstance().getCamera() != null) {
			try {
				// An IOException here is swallowed so the recorder is still stopped and released.
				CameraManager.getInstance().getCamera().reconnect();
			}
			catch (IOException ex) {

			}
			try {
				mCaptureNotification.hideNotification();
				mHandler.removeCallbacksAndMessages(null);
				mTimeUpdateTask.stop();
				mMediaRecorder.stopRecord();
				mMediaRecorder.releaseMediaRecorder(false, isLocked);
			}
			catch (RuntimeException ex) {
				mMediaRecorder.releaseMediaRecorder(true);
			}
			finally {
				isLocked = false;
			}
		}
		return true;
	}

	/**
	 * Same teardown as stopRecording but without stopRecord. It then starts the next part when a
	 * part length is set, or otherwise broadcasts STOP_CAPTURE and stops the service.
	 */
	public void stopRecordingFromMediaRecorder() {
		if (CameraManager.getInstance().getCamera() != null) {
			try {
				CameraManager.getInstance().getCamera().reconnect();
			}
			catch (IOException ex) {

			}
			try {
				mCaptureNotification.hideNotification();
				mHandler.removeCallbacksAndMessages(null);
				mTimeUpdateTask.stop();
				mMediaRecorder.releaseMediaRecorder(false, isLocked);
				if(mCaptureInterval > 0) {
					mCaptureNotification.resumeNotification();
					if (!startRecording()) {
						fail();
					}
				} else {
					stopCapture();
				}
			}
			catch (RuntimeException ex) {
				mMediaRecorder.releaseMediaRecorder(true);
			}
			finally {
				isLocked = false;
			}
		}
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean locked) {
		this.isLocked = locked;
	}

	public final static int START_FAIL = 0;
	public final static int SPACE_FAIL = 1;
	public final static int NEW_CAPTURE_START = 2;
	public final static int TIME_UPDATE = 3;
	public final static int STOP_CAPTURE = 4;

	/**
	 * Drops any pending restart before stopping, so no new part starts after the failure is
	 * reported.
	 */
	private void fail() {
		Intent intent = new Intent(MainActivity.MAIN_ACTIVITY_FILTER);
		intent.putExtra(MainActivity.SERVICE_RECEIVER, START_FAIL);
		sendBroadcast(intent);

		mHandler.removeCallbacksAndMessages(null);
		mCaptureNotification.hideNotification();
		stopSelf();
	}

	private void spaceFail() {
		Intent intent = new Intent(MainActivity.MAIN_ACTIVITY_FILTER);
		intent.putExtra(MainActivity.SERVICE_RECEIVER, SPACE_FAIL);
		sendBroadcast(intent);

		mHandler.removeCallbacksAndMessages(null);
		mCaptureNotification.hideNotification();
		stopSelf();
	}

	private void newCaptureStart() {
		Intent intent = new Intent(MainActivity.MAIN_ACTIVITY_FILTER);
		intent.putExtra(MainActivity.SERVICE_RECEIVER, NEW_CAPTURE_START);
		sendBroadcast(intent);
	}

	private void stopCapture() {
		Intent intent = new Intent(MainActivity.MAIN_ACTIVITY_FILTER);
		intent.putExtra(MainActivity.SERVICE_RECEIVER, STOP_CAPTURE);
		sendBroadcast(intent);
		stopSelf();
	}

	private final static int NEW_CAPTURE = 0;
	// Restarts recording when the capture interval elapses, starting a new part
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A no-argument Handler uses the looper of the thread that created the service, so
			// restarts run there, one message at a time.
			switch (msg.what) {
				case NEW_CAPTURE:
					// stopRecording hides the notification, so it is shown again before the next
					// part starts.
					if (stopRecording()) {
						mCaptureNotification.resumeNotification();
						if (!startRecording()) {
							fail();
						}
					}
					break;
			}
		}
	};

	/**
	 * Returns 0 unless time parts are enabled. Otherwise the saved spinner position (3 if never
	 * saved) indexes an array of minutes; a value of 5 becomes 5 * 60 * 1000 = 300000 ms.
	 */
	private int getCaptureIntervalTime() {
		int interval = 0;

		SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

		boolean timePartChecked = sharedPreferences.getBoolean(getString(R.string.settings_time_part_checkbox_key), false);
		if(timePartChecked) {
			int[] intervalValues = getResources().getIntArray(R.array.time_part_value);
			int intervalItemPosition = sharedPreferences.getInt(getString(R.string.settings_time_part_spinner_key), 3);

			interval = intervalValues[intervalItemPosition] * 60 * 1000;
		}

		return interval;
	}
}
