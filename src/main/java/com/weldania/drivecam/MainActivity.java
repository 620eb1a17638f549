/*
 * Hosts the camera preview and the controls for the recording service. It opens the shared camera
 * through CameraManager and publishes its surface holder in a static field that CaptureService
 * reads when created. The capture button starts, binds, unbinds and stops that service. Broadcasts
 * from the service carry an int code that drives the buttons, the time label and the failure
 * dialogs; the receiver is registered only between onResume and onPause. A billing check at
 * startup resets the quality and time-part preferences to defaults when the item is not owned or
 * the query fails.
 */
package com.weldania.drivecam;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.weldania.drivecam.billing.IabHelper;
import com.weldania.drivecam.billing.IabResult;
import com.weldania.drivecam.billing.Inventory;
import com.weldania.drivecam.camera.CameraManager;
import com.weldania.drivecam.mediarecorder.TimeUpdateTask;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback {
	private final static String TAG = "MAIN_ ACTIVITY";

	public static SurfaceView mSurfaceView;
	/**
	 * Set in onCreate and read by CaptureService.onCreate, so recording depends on this activity
	 * having created its view first.
	 */
	public static SurfaceHolder mSurfaceHolder;
	public static Camera mCamera;

	public static boolean mPreviewRunning;

	/**
	 * Non-null only while bound; the lock toggle, the stop path and the button helpers check it
	 * before use.
	 */
	private CaptureService mCaptureService;

	private ImageView mCaptureButton;
	private ImageView mPreferencesButton;
	private ImageView mLockButton;
	private ImageView mSceneButton;

	private TextView mTimeLabel;
	private TextView mQualityLabel;

	public final static String MAIN_ACTIVITY_FILTER = "main_activity_filter";
	public final static String SERVICE_RECEIVER = "service_receiver";

	//google play billing
	private IInAppBillingService mBillingService;
	private IabHelper mHelper;
	/**
	 * Item ids queried by checkPreferences, which looks only at the first entry.
	 */
	public static final List<String> SKU_LIST = new ArrayList<String>();
	private static final String ITEM_SETTINGS = "drivecam.qualityandtimepart";

	private static final String CODE = "";

	public MainActivity() {
		SKU_LIST.add(ITEM_SETTINGS);
	}

	/**
	 * Only records the remote interface; onDestroy unbinds when it is set.
	 */
	private ServiceConnection mBillingServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBillingService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mCaptureService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The lock icon is refreshed only once the service is reachable, because the lock
			// state lives in the service.
			mCaptureService = ((CaptureService.CaptureServiceBinder) service).getService();
			prepareLockButton();
			prepareSceneButton();
		}
	};

	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equalsIgnoreCase(MAIN_ACTIVITY_FILTER))
				return;

			// The code is one of CaptureService's broadcast constants. A missing extra reads as 0,
			// which matches START_FAIL.
			int serviceReceiverInt = intent.getExtras().getInt(SERVICE_RECEIVER);
			switch (serviceReceiverInt) {
				case CaptureService.START_FAIL:
					connectToCameraFailed();
					break;
				case CaptureService.SPACE_FAIL:
					freeSpaceFail();
					break;
				case CaptureService.NEW_CAPTURE_START:
					prepareButtonWhenStarted();
					break;
				case CaptureService.TIME_UPDATE:
					long time = intent.getExtras().getLong(TimeUpdateTask.TIME_UPDATE_VALUE);
					showCaptureTime(time);
					break;
				// Mirrors the manual stop in onClick, for a recording that the service ended on
				// its own.
				case CaptureService.STOP_CAPTURE:
					getApplicationContext().unbindService(mConnection);
					getApplicationContext().stopService(new Intent(getApplicationContext(), CaptureService.class));
					mCaptureService = null;
					prepareButtonWhenStopped();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mSurfaceView = (SurfaceView) findViewById(R.id.preview_layout);
		mSurfaceHolder = mSurfaceView.getHolder();
		// The callbacks registered here do nothing; the preview is started from onResume instead.
		mSurfaceHolder.addCallback(this);

		mTimeLabel = (TextView) findViewById(R.id.time_label);
		mQualityLabel = (TextView) findViewById(R.id.quality_label);

		mCaptureButton = (ImageView) findViewById(R.id.capture_button);
		mCaptureButton.setOnClickListener(this);

		mPreferencesButton = (ImageView) findViewById(R.id.preferences_button);
		mPreferencesButton.setOnClickListener(this);

		mLockButton = (ImageView) findViewById(R.id.lock_button);
		mLockButton.setOnClickListener(this);

		mSceneButton = (ImageView) findViewById(R.id.scene_button);
		mSceneButton.setOnClickListener(this);

		ImageView pictureButton = (ImageView) findViewById(R.id.picture_button);
		pictureButton.setOnClickListener(this);

		// Opens the camera only if CameraManager holds none yet.
		CameraManager.init();
		if (CameraManager.getInstance().getCamera() == null) {
			CameraManager.getInstance().setCamera(this);
		}

		mHelper = new IabHelper(this, CODE);
		mHelper.enableDebugLogging(true);
		// Setup is asynchronous. On success, checkPreferences may reset the stored settings and
		// then refreshes the quality label.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess() || mHelper == null)
					return;
				checkPreferences();
			}
		});

		showWarningMessage();
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.capture_button:
				// Running state comes from the system's list of services, not from the binding, so
				// a recording that outlived this activity is still detected here.
				if (!isMyServiceRunning(CaptureService.class)) {
					Intent intent = new Intent(getApplicationContext(), CaptureService.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The service is both started and bound. Starting keeps it running after
					// onPause unbinds; binding gives direct access to its methods.
					getApplicationContext().startService(intent);
					getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Stopping needs the binding; if the service runs but is not yet bound, the
					// tap does nothing.
					if (mCaptureService != null && mCaptureService.stopRecording()) {
						getApplicationContext().unbindService(mConnection);
						getApplicationContext().stopService(new Intent(getApplicationContext(), CaptureService.class));
						mCaptureService = null;
						prepareButtonWhenStopped();
					}
				}
				break;
			case R.id.preferences_button:
				// The quality label is refreshed when the dialog closes, so any stored change
				// shows at once.
				SettingsDialog settingsDialog = new SettingsDialog(this, mHelper);
				settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						refreshLabels();
					}
				});
				settingsDialog.show();
				break;
			case R.id.lock_button:
				if (mCaptureService != null) {
					// Only flips the service's flag; it takes effect when the current part is
					// released.
					mCaptureService.setLocked(!mCaptureService.isLocked());
					prepareLockButton();
				}
				break;
			case R.id.scene_button:
				CameraManager.getInstance().setNight(!CameraManager.getInstance().isNight());
				prepareSceneButton();
				break;
			case R.id.picture_button:
				CameraManager.takePhoto(this);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered here and unregistered in onPause, so broadcasts sent while the activity is
		// paused are not received.
		IntentFilter intentFilter = new IntentFilter(MAIN_ACTIVITY_FILTER);
		registerReceiver(serviceReceiver, intentFilter);

		// Rebinds to a running service and shows the recording controls; otherwise it reopens the
		// camera if onPause released it.
		if (isMyServiceRunning(CaptureService.class)) {
			Intent intent = new Intent(getApplicationContext(), CaptureService.class);
			getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			prepareButtonWhenStarted();
		} else if (CameraManager.getInstance().getCamera() == null) {
			CameraManager.getInstance().setCamera(this);
		}

		CameraManager.getInstance().startPreview(mSurfaceHolder);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBillingService != null) {
			unbindService(mBillingServiceConn);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		unregisterReceiver(serviceReceiver);

		if (CameraManager.getInstance().getCamera() != null) {
			CameraManager.getInstance().getCamera().lock();
		}

		// With a bound service, only the binding is dropped and the camera stays with the
		// recording. Without one, the preview stops and the camera is released and cleared so
		// onResume reopens it.
		if (mCaptureService != null) {
			getApplicationContext().unbindService(mConnection);
			mCaptureService = null;
		} else if (CameraManager.getInstance().getCamera() != null) {
			CameraManager.getInstance().stopPreview();
			CameraManager.getInstance().getCamera().release();
			CameraManager.getInstance().setCamera();
		}
	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE lists every running service; a match is by fully qualified class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public void surfaceCreated(SurfaceHolder holder) {

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void connectToCameraFailed() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.connect_to_camera_failed_title));
		dialog.setMessage(getString(R.string.connect_to_camera_failed_message));
		// The camera is released and cleared before finish so the closing activity leaves no
		// handle to it.
		dialog.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (CameraManager.getInstance().getCamera() != null) {
					CameraManager.getInstance().getCamera().release();
					CameraManager.getInstance().setCamera();
				}
				finish();
			}
		});

		AlertDialog alert = dialog.create();
		alert.show();
	}

	private void freeSpaceFail() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.free_space_fail_title));
		dialog.setMessage(getString(R.string.free_space_fail_message));
		dialog.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
			}
		});

		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * The lock icon needs the service, so it is skipped when the broadcast arrives before binding;
	 * onServiceConnected sets it later.
	 */
	private void prepareButtonWhenStarted() {
		mCaptureButton.setImageResource(R.drawable.ic_capture_pause);
		mPreferencesButton.setVisibility(View.INVISIBLE);
		mLockButton.setVisibility(View.VISIBLE);
		mTimeLabel.setVisibility(View.VISIBLE);

		if (mCaptureService != null) {
			prepareLockButton();
		}
	}

	private void prepareButtonWhenStopped() {
		mCaptureButton.setImageResource(R.drawable.ic_capture);
		mPreferencesButton.setVisibility(View.VISIBLE);
		mLockButton.setVisibility(View.INVISIBLE);
		mTimeLabel.setVisibility(View.INVISIBLE);

		if (mCaptureService != null) {
			prepareLockButton();
		}
	}

	private void prepareLockButton() {
		if (mCaptureService.isLocked()) {
			mLockButton.setImageResource(R.drawable.ic_locked);
		} else {
			mLockButton.setImageResource(R.drawable.ic_not_locked);
		}
	}

	/**
	 * The icon shows the other mode, the one that a tap switches to.
	 */
	private void prepareSceneButton() {
		if (CameraManager.getInstance().isNight()) {
			mSceneButton.setImageResource(R.drawable.ic_scene_day);
		} else {
			mSceneButton.setImageResource(R.drawable.ic_scene_night);
		}
	}

	private void checkPreferences() {
		mHelper.queryInventoryAsync(false, SKU_LIST, new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (result.isSuccess()) {
					// Defaults are written when the item is absent or its purchase is null, and
					// also when the query fails.
					if (!inv.hasPurchase(SKU_LIST.get(0)) || inv.getPurchase(SKU_LIST.get(0)) == null) {
						setDefaultValue();
					}
				} else {
					setDefaultValue();
				}
				refreshLabels();
			}
		});
	}

	private void setDefaultValue() {
		SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

		sharedPreferencesEditor.putString(getString(R.string.settings_quality_spinner_key), getString(R.string.quality_480p));
		sharedPreferencesEditor.putBoolean(getString(R.string.settings_time_part_checkbox_key), false);

		// commit writes synchronously, so the refreshLabels call that follows reads the new
		// values.
		sharedPreferencesEditor.commit();
	}

	private void refreshLabels() {
		SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		// Falls back to the 480p string when no quality has been stored.
		mQualityLabel.setText(sharedPreferences.getString(getString(R.string.settings_quality_spinner_key), getString(R.string.quality_480p)));
	}

	private void showCaptureTime(long time) {
		mTimeLabel.setText(getCaptureTime(time));
	}

	/**
	 * Splits elapsed milliseconds into minutes and zero-padded seconds. For 125000 ms, sec is 125,
	 * min is 2 and sec becomes 5, giving 2:05. Minutes are never wrapped into hours.
	 */
	private String getCaptureTime(long time) {
		int sec = (int) (time / 1000);
		int min = sec / 60;
		sec = sec - (min * 60);
		return min + ":" + ((sec < 10) ? ("0" + sec) : sec);
	}

	private void showWarningMessage() {
		SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		// The start dialog shows on every launch until the stored flag is true; the default of
		// false makes it appear the first time.
		boolean disable = sharedPreferences.getBoolean(getString(R.string.start_message_key), false);

		if (!disable) {
			StartDialog startDialog = new StartDialog(this);
			AlertDialog alert = startDialog.create();
			alert.show();
		}
	}
}
