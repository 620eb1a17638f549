/*
 * Opens the settings dialog from the preferences button and checks that the paid choices, 720p
 * quality and the time-part split, fall back at once without a purchase and stay with one, while a
 * free quality saves either way. With profiles for 480p and 720p only, the dialog must offer the
 * 720 toggle and hide the 1080 toggle.
 */
package com.weldania.drivecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.CamcorderProfile;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldania.drivecam.billing.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends DeviceHarness {
    private Dialog dialog;

    @Before
    public void addProfile720() {
        addProfile(CamcorderProfile.QUALITY_720P, 1280, 720);
    }

    /**
     * Stores the dialog in the field that click reads, so openSettings must run before any click.
     */
    private Dialog openSettings() {
        launch();
        tap(R.id.preferences_button);
        dialog = ShadowDialog.getLatestDialog();
        return dialog;
    }

    private void click(int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private String storedQuality() {
        return prefs.getString(app.getString(R.string.settings_quality_spinner_key), null);
    }

    @Test
    public void unpaidSettingsRollBack() {
        openSettings();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.quality_720).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.quality_1080).getVisibility());
        // Tapping 720 without a purchase must store 480p again and move the check back to the 480
        // toggle.
        click(R.id.quality_720);
        assertEquals("480p", storedQuality());
        assertTrue(((ToggleButton) dialog.findViewById(R.id.quality_480)).isChecked());
        assertFalse(((ToggleButton) dialog.findViewById(R.id.quality_720)).isChecked());

        // Without a purchase, the time-part checkbox must still be off after the tap, with false
        // stored and its spinner gone.
        click(R.id.time_part_checkbox);
        assertFalse(((CheckBox) dialog.findViewById(R.id.time_part_checkbox)).isChecked());
        assertFalse(prefs.getBoolean(app.getString(R.string.settings_time_part_checkbox_key), true));
        assertEquals(View.GONE, dialog.findViewById(R.id.time_part_spinner).getVisibility());
    }

    @Test
    public void purchasedSettingsStay() {
        IabHelper.setPurchased(ITEM_SETTINGS, true);
        openSettings();
        click(R.id.quality_720);
        assertEquals("720p", storedQuality());
        assertTrue(((ToggleButton) dialog.findViewById(R.id.quality_720)).isChecked());

        click(R.id.time_part_checkbox);
        assertTrue(prefs.getBoolean(app.getString(R.string.settings_time_part_checkbox_key), false));
        Spinner spinner = dialog.findViewById(R.id.time_part_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // With the real-spinner property set in DeviceHarness, the new selection reaches the
        // listener only on idle, which must then store index 1.
        spinner.setSelection(1);
        idle();
        assertEquals(1, prefs.getInt(app.getString(R.string.settings_time_part_spinner_key), -1));

        // Dismissing the dialog must carry the stored 720p into the main screen's label.
        dialog.dismiss();
        idle();
        assertEquals("720p", ((TextView) activity.findViewById(R.id.quality_label)).getText().toString());
    }

    @Test
    public void freeQualitySavesWithoutCheck() {
        prefs.edit().putString(app.getString(R.string.settings_quality_spinner_key), "720p").commit();
        openSettings();
        // 480 is the free choice, so with no purchase set it must be stored without being rolled
        // back.
        click(R.id.quality_480);
        assertEquals("480p", storedQuality());
    }
}
