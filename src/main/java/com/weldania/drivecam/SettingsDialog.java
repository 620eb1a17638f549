/*
 * Shows the recording settings in a dialog with no title and saves them in the app's
 * "_preferences" SharedPreferences file. There are two settings: a time-part checkbox with a
 * spinner, and one video quality picked from toggle buttons for the camcorder profiles the device
 * supports. Turning the checkbox on, or picking any quality except the 480 button, first runs a
 * BillingListener inventory check. Only a success result saves that choice; otherwise the checkbox
 * is unchecked or the quality falls back to the last supported entry. Each save commits
 * synchronously and then re-reads the preferences to refresh the views, so onCreate must have
 * found the views and built mQualityList first.
 */
package com.weldania.drivecam;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.weldania.drivecam.billing.BillingCallback;
import com.weldania.drivecam.billing.BillingListener;
import com.weldania.drivecam.billing.IabHelper;

import java.util.ArrayList;

public class SettingsDialog extends Dialog implements View.OnClickListener {
    /**
     * Supplies strings and preferences, and is the activity the purchase flow launches from.
     */
    private MainActivity mActivity;
    private SharedPreferences mSharedPreferences;
    private CheckBox mTimePartCheckBox;
    private Spinner mTimePartSpinner;

    private ToggleButton mQuality480;
    private ToggleButton mQuality720;
    private ToggleButton mQuality1080;
    /**
     * Supported quality labels, in the order 1080p, 720p, 480p, each added only if hasProfile is
     * true; setToggle indexes into this list.
     */
    private ArrayList<String> mQualityList;

    /**
     * May be null; when it is, both paid options fall back without any billing check.
     */
    private IabHelper mHelper;

    public SettingsDialog(final MainActivity context, IabHelper helper) {
        super(context);
        mActivity = context;
        mHelper = helper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root = View.inflate(mActivity, R.layout.settings_dialog_layout, null);

        // Same file name that StartDialog writes to, so both dialogs share one preferences store.
        mSharedPreferences = mActivity.getSharedPreferences(mActivity.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        mTimePartCheckBox = (CheckBox) root.findViewById(R.id.time_part_checkbox);
        mTimePartCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                if (!isChecked) {
                    //Uncheck
                    saveTimePartCheckBox(false);
                } else {
                    //Check
                    if (mHelper == null) {
                        // setChecked(false) fires this listener again with isChecked false, which
                        // saves false through the branch above.
                        mTimePartCheckBox.setChecked(false);
                    } else {
                        // Clears the helper's async-in-progress flag so a new inventory query can
                        // start even if an earlier one never ended.
                        mHelper.flagEndAsync();
                        BillingListener billingListener = new BillingListener(new BillingCallback() {
                            @Override
                            public void onBillingResult(boolean isSuccess) {
                                if (isSuccess) {
                                    saveTimePartCheckBox(isChecked);
                                } else {
                                    // Unchecking here re-enters the listener, which stores false.
                                    mTimePartCheckBox.setChecked(false);
                                }
                            }
                        }, mHelper, mActivity);
                        billingListener.checkBilling();
                    }
                }
            }
        });

        mTimePartSpinner = (Spinner) root.findViewById(R.id.time_part_spinner);
        mTimePartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position index itself is stored, so its meaning depends on the order of the
                // spinner's entries.
                saveTimePartCheckValue(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // If the stored flag is true, restoring it calls setChecked(true), which fires the
        // checkbox listener and so starts a billing check as soon as the dialog is built.
        prepareTimePart();

        mQuality480 = (ToggleButton) root.findViewById(R.id.quality_480);
        mQuality480.setOnClickListener(this);

        mQuality720 = (ToggleButton) root.findViewById(R.id.quality_720);
        mQuality720.setOnClickListener(this);

        mQuality1080 = (ToggleButton) root.findViewById(R.id.quality_1080);
        mQuality1080.setOnClickListener(this);

        // Must run after the buttons are found, because it changes their visibility; the 480
        // button is not touched there.
        getQualityList();
        prepareQuality();

        setContentView(root);
    }

    private void prepareTimePart() {
        boolean timePartChecked = mSharedPreferences.getBoolean(mActivity.getString(R.string.settings_time_part_checkbox_key), false);
        if (!timePartChecked) {
            mTimePartSpinner.setVisibility(View.GONE);
        } else {
            // Position 3 is used when no spinner value has been stored yet.
            int value = mSharedPreferences.getInt(mActivity.getString(R.string.settings_time_part_spinner_key), 3);
            mTimePartSpinner.setVisibility(View.VISIBLE);
            mTimePartSpinner.setSelection(value);
            mTimePartCheckBox.setChecked(true);
        }
    }

    private void prepareQuality() {
        // Stores the label text, not an index; 480p is the default when nothing is saved.
        String savedQualityValue = mSharedPreferences.getString(mActivity.getString(R.string.settings_quality_spinner_key),
                mActivity.getString(R.string.quality_480p));
        setPrepareQuality(savedQualityValue);
    }

    private void setPrepareQuality(String savedQualityValue) {
        for (int i = 0; i < mQualityList.size(); i++) {
            // The match ignores case; if the stored label is not in the list, no toggle changes.
            if (mQualityList.get(i).equalsIgnoreCase(savedQualityValue)) {
                setToggle(i);
                break;
            }
        }
    }

    private void saveTimePartCheckBox(boolean isChecked) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(mActivity.getString(R.string.settings_time_part_checkbox_key), isChecked);
        editor.commit();
        // Calling prepareTimePart shows or hides the spinner to match the value just committed.
        prepareTimePart();
    }

    private void saveQualityValue(String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(mActivity.getString(R.string.settings_quality_spinner_key), value);
        editor.commit();
        prepareQuality();
    }

    private void saveTimePartCheckValue(int value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(mActivity.getString(R.string.settings_time_part_spinner_key), value);
        editor.commit();
        prepareTimePart();
    }

    /**
     * A ToggleButton flips itself when clicked, so all three are cleared and the one whose on-text
     * equals mQualityList[i] is checked again; the UI then shows the stored choice, not the click.
     */
    private void setToggle(int i) {
        mQuality480.setChecked(false);
        mQuality720.setChecked(false);
        mQuality1080.setChecked(false);

        if (mQualityList.get(i).equalsIgnoreCase(mQuality480.getTextOn().toString())) {
            mQuality480.setChecked(true);
        } else if (mQualityList.get(i).equalsIgnoreCase(mQuality720.getTextOn().toString())) {
            mQuality720.setChecked(true);
        } else if (mQualityList.get(i).equalsIgnoreCase(mQuality1080.getTextOn().toString())) {
            mQuality1080.setChecked(true);
        }
    }

    /**
     * Takes the last list entry, the lowest supported quality. With all three profiles that is
     * 480p; without a 480P profile it would be 720p. The list must not be empty.
     */
    private void setDefaultQuality() {
        setToggle(mQualityList.size() - 1);
        saveQualityValue(mQualityList.get(mQualityList.size() - 1));
    }

    private ArrayList<String> getQualityList() {
        mQualityList = new ArrayList<String>();
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            mQuality1080.setVisibility(View.VISIBLE);
            mQualityList.add(mActivity.getString(R.string.quality_1080p));
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            mQuality720.setVisibility(View.VISIBLE);
            mQualityList.add(mActivity.getString(R.string.quality_720p));
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            mQualityList.add(mActivity.getString(R.string.quality_480p));
        }
        return mQualityList;
    }

    @Override
    public void onClick(final View v) {
        // The 480 button needs no billing check, but it still selects the last supported entry,
        // not its own label.
        if (v.getId() == R.id.quality_480) {
            setDefaultQuality();
        } else {
            if (mHelper == null) {
                setDefaultQuality();
            } else {
                //Check purchase status
                mHelper.flagEndAsync();
                BillingListener billingListener = new BillingListener(new BillingCallback() {
                    @Override
                    public void onBillingResult(boolean isSuccess) {
                        if (isSuccess) {
                            // Saves the clicked button's on-text, which setPrepareQuality later
                            // matches against mQualityList. If the purchase flow was launched, a
                            // false result arrives first and a success may follow later.
                            saveQualityValue(((ToggleButton) v).getTextOn().toString());
                        } else {
                            setDefaultQuality();
                        }
                    }
                }, mHelper, mActivity);
                billingListener.checkBilling();
            }
        }
    }
}
