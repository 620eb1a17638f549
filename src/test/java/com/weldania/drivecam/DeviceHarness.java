package com.weldania.drivecam;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.weldania.drivecam.billing.IabHelper;
import com.weldania.drivecam.camera.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Does the part of the host's work that Robolectric leaves undone: a back camera with camcorder
 * profiles, free storage, a valid preview surface, a recorder that writes its file, a clock that
 * really sleeps, spinners that select as the device's do, and CaptureService created, bound and
 * listed as running after the capture tap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHarness.ValidSurfaceView.class, DeviceHarness.FileWritingRecorder.class, DeviceHarness.SleepingClock.class})
public abstract class DeviceHarness {
    // The sku these tests mark as purchased. The billing stub keeps purchases in a static set that
    // outlives a test, so forgetPurchase withdraws this one after each test.
    static final String ITEM_SETTINGS = "drivecam.qualityandtimepart";

    static {
        // A spinner reports a new selection from its layout, as on the device, not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    protected final Application app = (Application) RuntimeEnvironment.getApplication();
    // This is the file PreferenceManager uses for default preferences, so values written here are
    // the ones the app reads.
    protected final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    // Recordings and photos are expected in this folder.
    protected final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DriveCam");
    protected ActivityController<MainActivity> screen;
    protected MainActivity activity;
    protected ServiceController<CaptureService> service;

    @Before
    public void setUpDevice() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The back camera gets id 0, the same id the camcorder profiles are registered under.
        ShadowCamera.addCameraInfo(0, back);
        // Only 480p exists by default, so any test that selects 720p must add that profile first.
        addProfile(CamcorderProfile.QUALITY_480P, 640, 480);
        // 1024 megabytes counts as enough space. The low-space tests use 512.
        setFreeMegabytes(1024);
        // As on the device, unbinding does not report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The camera manager outlives a test, as it outlives an activity.
        CameraManager.init();
        CameraManager.getInstance().setCamera();
    }

    @After
    public void forgetPurchase() {
        IabHelper.setPurchased(ITEM_SETTINGS, false);
    }

    static void addProfile(int quality, int width, int height) {
        // Registered for camera 0. Only the quality, width and height differ between profiles.
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
                30, quality, 2, 2, 2000000, 30, width, height, 3, 96000, 44100, 1));
    }

    static void setFreeMegabytes(int megabytes) {
        // ShadowStatFs counts blocks of 4096 bytes, so 256 blocks make a megabyte: 1024 MB gives
        // 262144 blocks.
        int blocks = megabytes * 256;
        // Total, free and available blocks are all the same.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    protected void launch() {
        // setup runs create, start, resume and visible. The following idle runs the billing stub's
        // posted replies.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        idle();
    }

    protected static void idle() {
        // Runs every task queued on the main looper, but moves no time forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected int imageOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps capture and does what Android does next: creates, binds and lists CaptureService. */
    protected CaptureService tapToRecord() {
        // The service is built before the tap so that the app's bindService connects to this
        // instance's binder. onBind is therefore called before onCreate.
        service = Robolectric.buildService(CaptureService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CaptureService.class), service.get().onBind(null));
        tap(R.id.capture_button);
        // Robolectric does not create a started service by itself, so this stands in for Android
        // doing it after the tap.
        service.create();
        // Lists the service in ActivityManager's running services, as the device does once the
        // service has started.
        setRunning(true);
        idle();
        return service.get();
    }

    /** Taps capture to stop, then lets Android destroy the stopped service. */
    protected void tapToStop() {
        tap(R.id.capture_button);
        // The listing is cleared before destroy, so whatever onDestroy triggers already sees the
        // service as not running.
        setRunning(false);
        service.destroy();
    }

    protected void setRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, CaptureService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    /** The preview surface is valid, as the device's is once the window shows. */
    @Implements(SurfaceView.class)
    public static class ValidSurfaceView extends ShadowSurfaceView {
        /**
         * There is one holder per shadow, so every getHolder call returns the same Surface.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The recorder creates its output file on start, as the device's recorder does. */
    @Implements(MediaRecorder.class)
    public static class FileWritingRecorder extends ShadowMediaRecorder {
        /**
         * Static so tests can reach it. It keeps the recorder from an earlier test until a new
         * recorder starts.
         */
        static FileWritingRecorder last;

        @Implementation
        @Override
        protected void start() {
            super.start();
            last = this;
            try {
                // Throws IOException when the output folder does not exist. An existing file is
                // left as it is.
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                // Rethrown unchecked because the signature of start allows no IOException.
                throw new IllegalStateException(e);
            }
        }
    }

    /** SystemClock.sleep really sleeps, so the fake clock stays where the test puts it. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class SleepingClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                // The paused clock's own sleep would move fake time forward. This one spends real
                // time and leaves fake time alone.
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that Thread.sleep clears when it throws.
                Thread.currentThread().interrupt();
            }
        }
    }
}
