/*
 * Drives recording through the capture, lock and info-listener paths, then checks the files in the
 * DriveCam folder, the ongoing notification, the service's start, unbind, stop and self-stop, and
 * the buttons' icons and visibility. tapToRecord and tapToStop do what Android does around the
 * capture tap, so a test calls launch first and pairs them in that order. FileWritingRecorder.last
 * is the recorder started most recently; it makes an empty output file, and that file is what the
 * folder counts see. Tests that change the profiles, free space or purchase state do so before
 * launch.
 */
package com.weldania.drivecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.weldania.drivecam.billing.IabHelper;
import com.weldania.drivecam.camera.CameraManager;
import com.weldania.drivecam.mediarecorder.TimeUpdateTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class RecordingTest extends DeviceHarness {
    @Test
    public void captureTapsStartAndStopTheRecording() throws Exception {
        launch();
        tapToRecord();
        // The capture tap must start CaptureService as well as bind it; getNextStartedService
        // removes the record it returns, so a second call would look at a later start.
        assertEquals(CaptureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // 480 comes from the only profile setUpDevice adds, QUALITY_480P at 640 by 480.
        assertEquals(480, FileWritingRecorder.last.getVideoHeight());
        String[] files = folder.list();
        assertEquals(1, files.length);
        // The single file is the empty one FileWritingRecorder.start made, named DriveCam_
        // followed by a four-digit year and five two-digit fields.
        assertTrue(files[0], files[0].matches("DriveCam_\\d{4}(_\\d\\d){5}\\.mp4"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, notifications.getActiveNotifications().length);
        assertTrue(notifications.getActiveNotifications()[0].isOngoing());
        // Tapping the notification must lead back to MainActivity; the intent saved in its
        // PendingIntent names the target class.
        assertEquals(MainActivity.class.getName(), shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertEquals(R.drawable.ic_capture_pause, imageOf(R.id.capture_button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lock_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_label).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.preferences_button).getVisibility());

        TextView time = activity.findViewById(R.id.time_label);
        // This polls up to 30 times at 100 ms, about 3 s of real time, for the label to reach
        // 0:01, calling idle each round so that posted updates run.
        for (int i = 0; i < 30 && !"0:01".contentEquals(time.getText()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("0:01", time.getText().toString());
        // A TIME_UPDATE broadcast carrying 125000 ms must show 2:05: 125 s is 2 minutes and 5
        // seconds, with the seconds padded to two digits, as in 0:01.
        app.sendBroadcast(new Intent(MainActivity.MAIN_ACTIVITY_FILTER).putExtra(MainActivity.SERVICE_RECEIVER, CaptureService.TIME_UPDATE)
                .putExtra(TimeUpdateTask.TIME_UPDATE_VALUE, 125000L));
        idle();
        assertEquals("2:05", time.getText().toString());

        tapToStop();
        // After the stop tap the recorder must be released, the notification cancelled and exactly
        // one connection unbound, and a stopService for CaptureService must be on record.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FileWritingRecorder.last.getState());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(CaptureService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_capture, imageOf(R.id.capture_button));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lock_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preferences_button).getVisibility());
    }

    @Test
    public void lockTapKeepsThePartStoppedWhileLocked() {
        launch();
        // Tapping lock before recording shows ic_not_locked; only the tap made during recording
        // shows ic_locked.
        tap(R.id.lock_button);
        assertEquals(R.drawable.ic_not_locked, imageOf(R.id.lock_button));
        tapToRecord();
        tap(R.id.lock_button);
        assertEquals(R.drawable.ic_locked, imageOf(R.id.lock_button));
        tapToStop();
        String[] files = folder.list();
        assertEquals(1, files.length);
        // The single file matches LDriveCam with no underscore before the year, so the locked part
        // leaves no plain DriveCam file beside it.
        assertTrue(files[0], files[0].matches("LDriveCam\\d{4}(_\\d\\d){5}\\.mp4"));
    }

    @Test
    public void splittingStartsANewPartAfterTheIntervalAndAtTheSizeLimit() throws Exception {
        // The purchase and the 720p profile must both exist before launch, or launch would reset
        // quality to 480p; index 0 picks the first entry of the interval spinner.
        IabHelper.setPurchased(ITEM_SETTINGS, true);
        addProfile(CamcorderProfile.QUALITY_720P, 1280, 720);
        prefs.edit().putString(app.getString(R.string.settings_quality_spinner_key), "720p")
                .putBoolean(app.getString(R.string.settings_time_part_checkbox_key), true)
                .putInt(app.getString(R.string.settings_time_part_spinner_key), 0).commit();
        launch();
        tapToRecord();
        assertEquals(720, FileWritingRecorder.last.getVideoHeight());
        Thread.sleep(1000);
        // idleFor advances the paused clock one minute and runs what falls due, which must open a
        // second part, so the interval at index 0 is at most a minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(2, folder.list().length);
        Thread.sleep(1000);
        // Calling the recorder's info listener by hand imitates reaching the size limit; with
        // splitting on, this must open a third part and keep the capture going, which the pause
        // icon shows.
        FileWritingRecorder.last.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        idle();
        assertEquals(3, folder.list().length);
        assertEquals(R.drawable.ic_capture_pause, imageOf(R.id.capture_button));

        // A part that fails to start ends the capture as a failed first start does.
        ShadowCamcorderProfile.reset();
        // With the profiles cleared, the next interval's part cannot be set up, so the capture
        // must end with the camera-failure dialog and a stopSelf.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(app.getString(R.string.connect_to_camera_failed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void sizeLimitStopsTheCaptureWithoutSplitting() {
        launch();
        CaptureService recorder = tapToRecord();
        // Without a purchase splitting is off, so the same size-limit event must make the service
        // stop itself and leave a single file.
        FileWritingRecorder.last.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        idle();
        assertTrue(shadowOf(recorder).isStoppedBySelf());
        assertEquals(CaptureService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_capture, imageOf(R.id.capture_button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preferences_button).getVisibility());
        assertEquals(1, folder.list().length);
    }

    @Test
    public void sizeLimitWhilePausedLeavesTheResumedScreenNothingToUnbind() {
        launch();
        tapToRecord();
        screen.pause();
        FileWritingRecorder.last.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        setRunning(false);
        service.destroy();
        // The size limit arrives while the screen is paused; after the service is destroyed, a
        // resume and a second pause must not unbind again, so the count stays at one and no camera
        // is held.
        screen.resume().pause();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNull(CameraManager.getInstance().getCamera());
    }

    @Test
    public void lowSpaceDeletesTheOldestUnlockedRecording() throws Exception {
        // The folder is made by hand so that old recordings can be placed in it before launch.
        folder.mkdirs();
        // Three plain recordings, one locked and one photo; only old[0], the oldest plain
        // recording, may be deleted, even though the locked file and the photo carry earlier
        // stamps.
        String[] old = {"DriveCam_2020_01_01_00_00_00.mp4", "DriveCam_2021_01_01_00_00_00.mp4", "DriveCam_2022_01_01_00_00_00.mp4", "LDriveCam2019_01_01_00_00_00.mp4", "DRIVECAM_IMG_2018_01_01_00_00_00.jpg"};
        for (String name : old) {
            new File(folder, name).createNewFile();
        }
        // Each megabyte is 256 blocks, so 512 registers 131072 blocks as total, free and
        // available, half of setUpDevice's 1024.
        setFreeMegabytes(512);
        launch();
        tapToRecord();
        tapToStop();
        assertFalse(new File(folder, old[0]).exists());
        for (int i = 1; i < old.length; i++) {
            assertTrue(old[i], new File(folder, old[i]).exists());
        }
        // The count is unchanged because one old file went and one new recording came.
        assertEquals(old.length, folder.list().length);
    }

    @Test
    public void lowSpaceWithNothingToDeleteStopsTheService() {
        // This is the same low space with an empty folder: with nothing to delete, the start must
        // fail with the free-space dialog, a stopSelf and no notification.
        setFreeMegabytes(512);
        launch();
        CaptureService recorder = tapToRecord();
        assertEquals(app.getString(R.string.free_space_fail_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(shadowOf(recorder).isStoppedBySelf());
        assertEquals(0, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length);
    }

    @Test
    public void folderThatCannotBeMadeStopsTheServiceAsAFullDiskDoes() throws Exception {
        // The folder is a link to a place inside a plain file, so it cannot be made.
        File blocker = new File(folder.getParentFile(), "blocker");
        blocker.createNewFile();
        // The link's target lies inside blocker, which createNewFile made a plain file.
        Files.createSymbolicLink(folder.toPath(), new File(blocker, "DriveCam").toPath());
        launch();
        Camera camera = CameraManager.getInstance().getCamera();
        CaptureService recorder = tapToRecord();
        assertEquals(app.getString(R.string.free_space_fail_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(shadowOf(recorder).isStoppedBySelf());
        // The camera stays open, unlike after the recorder failure below, so a folder that cannot
        // be made is handled as a full disk, not as a camera failure.
        assertFalse(shadowOf(camera).isReleased());
    }

    @Test
    public void recorderFailureClosesTheActivity() {
        // Clearing the profiles before launch leaves the recorder no camcorder profile, so the
        // first start fails.
        ShadowCamcorderProfile.reset();
        launch();
        Camera camera = CameraManager.getInstance().getCamera();
        tapToRecord();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connect_to_camera_failed_title), shadowOf(failed).getTitle());
        // The failure must release the shared camera, and afterwards CameraManager must hand out
        // null.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(CameraManager.getInstance().getCamera());
        // The failure dialog's negative button must finish the activity.
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
