package com.weldania.drivecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.widget.TextView;

import com.weldania.drivecam.billing.IabHelper;
import com.weldania.drivecam.camera.CameraManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends DeviceHarness {
    @Test
    public void launchResetsPaidSettingsWithoutPurchase() {
        // Seeds both paid settings; without a purchase, launch must rewrite quality to 480p and
        // the time-part flag to false, and the label must show the rewritten value.
        prefs.edit().putString(app.getString(R.string.settings_quality_spinner_key), "720p")
                .putBoolean(app.getString(R.string.settings_time_part_checkbox_key), true).commit();
        launch();
        assertEquals("480p", prefs.getString(app.getString(R.string.settings_quality_spinner_key), null));
        assertFalse(prefs.getBoolean(app.getString(R.string.settings_time_part_checkbox_key), true));
        assertEquals("480p", ((TextView) activity.findViewById(R.id.quality_label)).getText().toString());
    }

    @Test
    public void launchKeepsPaidSettingsWithPurchase() {
        IabHelper.setPurchased(ITEM_SETTINGS, true);
        prefs.edit().putString(app.getString(R.string.settings_quality_spinner_key), "720p").commit();
        launch();
        assertEquals("720p", ((TextView) activity.findViewById(R.id.quality_label)).getText().toString());
    }

    @Test
    public void warningShowsUntilItIsTurnedOff() {
        launch();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.warning), shadowOf(warning).getTitle());
        // The positive button closes the warning but leaves start_message_key false, so the next
        // launch must show the warning again.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(warning.isShowing());
        assertFalse(prefs.getBoolean(app.getString(R.string.start_message_key), false));

        launch();
        warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        // The negative button stores true under start_message_key, which the third launch must
        // honour by showing no dialog.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean(app.getString(R.string.start_message_key), false));

        // reset clears the latest-dialog record, so a null afterwards means the third launch
        // created no dialog, not that an old one was missed.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sceneTapsSwitchNightAndAuto() {
        launch();
        tap(R.id.scene_button);
        // This is the camera setUpDevice opened through CameraManager, so its parameters show what
        // the taps set.
        Camera camera = CameraManager.getInstance().getCamera();
        assertEquals(Camera.Parameters.SCENE_MODE_NIGHT, camera.getParameters().getSceneMode());
        assertEquals(R.drawable.ic_scene_day, imageOf(R.id.scene_button));
        tap(R.id.scene_button);
        assertEquals(Camera.Parameters.SCENE_MODE_AUTO, camera.getParameters().getSceneMode());
        assertEquals(R.drawable.ic_scene_night, imageOf(R.id.scene_button));
    }

    @Test
    public void pictureTapSavesAPhoto() {
        launch();
        tap(R.id.picture_button);
        // Exactly one file means one photo, named with a four-digit year and five two-digit
        // fields.
        String[] files = folder.list();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("DRIVECAM_IMG_\\d{4}(_\\d\\d){5}\\.jpg"));
        assertEquals(app.getString(R.string.take_picture_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureTapWithoutCameraFails() {
        launch();
        // The test relies on this second setCamera call, made after launch, to leave the picture
        // tap without a usable camera, and it expects the failure toast.
        CameraManager.getInstance().setCamera();
        tap(R.id.picture_button);
        assertEquals(app.getString(R.string.take_picture_failed), ShadowToast.getTextOfLatestToast());
    }
}
