/*
 * Records camera video with audio into timestamped MP4 files in the app folder under public
 * Pictures, keeping storage use bounded. A clip runs prepareRecorder(), startRecord(),
 * stopRecord(), then one of the releaseMediaRecorder() overloads, which renames a locked clip or
 * deletes the file after an error. When free space is low, preparing deletes the oldest unlocked
 * clip first, and each file has a size cap whose limit calls the service back through onInfo. The
 * camera is passed in and only unlocked here; the Context and the service are the same object.
 */
package com.weldania.drivecam.mediarecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.SurfaceHolder;

import com.weldania.drivecam.CaptureService;
import com.weldania.drivecam.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class MediaRecorderManager implements MediaRecorder.OnInfoListener {

    private static final long MEGABYTE = 1024*1024;
    /**
     * The cap is 450 × 1,048,576 = 471,859,200 bytes once passed to setMaxFileSize.
     */
    private static final long MAX_FILE_SIZE_MEGABYTE = 450;
    private static final long MIN_FREE_MEGABYTE = 512;

    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    /**
     * The clip being recorded, set only when space was found; the lock rename and the error delete
     * both act on it.
     */
    private File mOutputFile;
    private Context mContext;
    private CaptureService mService;

    public MediaRecorderManager(CaptureService service, Camera camera) {
        this.mCamera = camera;
        this.mContext = service;
        this.mService = service;
    }

    public boolean prepareRecorder(SurfaceHolder surfaceHolder) {
        boolean result = false;

        // The camera must be unlocked before setCamera so the recorder can take it over.
        mCamera.unlock();

        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setCamera(mCamera);

        // Both sources come before setProfile, which sets output format, encoders, size and bit
        // rates and requires the sources to be set first.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

        mMediaRecorder.setProfile(getCamProfile());

        mMediaRecorder.setMaxFileSize(MAX_FILE_SIZE_MEGABYTE * MEGABYTE);
        mMediaRecorder.setOnInfoListener(this);

        // With no space found or freed, false is returned and the recorder stays created but
        // unprepared; a later release call resets and frees it.
        if (isFreeSpace()) {
            mOutputFile = getOutputMediaFile();
            // getOutputMediaFile() returns null when the folder cannot be created; the recorder
            // then stays unprepared, as on a full disk.
            if (mOutputFile == null) {
                return false;
            }
            mMediaRecorder.setOutputFile(mOutputFile.toString());

            mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Log.e("MediaRecorder error", "" + what);
                }
            });

            if (surfaceHolder.getSurface().isValid()) {
                mMediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            }

            try {
                // On any prepare() failure result stays false, and startRecord() must not be
                // called then, as start() on an unprepared recorder throws IllegalStateException.
                mMediaRecorder.prepare();
                result = true;
            }

            catch (IllegalStateException ise) {
                ise.printStackTrace();
            }

            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return result;
    }

    public void startRecord() {
        mMediaRecorder.start();
    }

    public void stopRecord() {
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
        }
    }

    public void releaseMediaRecorder(boolean errorOccurred, boolean locked) {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();

            // Locked recordings get an "L" prefix so they are not picked up for deletion
            if (locked && !errorOccurred) {
                // String.replace changes every "<app>_" in the path, so "<app>_<timestamp>.mp4"
                // becomes "L<app><timestamp>.mp4". The boolean from renameTo is not checked.
                File newFile = new File(mOutputFile.toString().replace(mContext.getString(R.string.app_name) + "_", "L" + mContext.getString(R.string.app_name)));
                mOutputFile.renameTo(newFile);
            }

            mMediaRecorder = null;
        }
        // Runs even when no recorder was held, so the file from the last prepare is deleted.
        if (errorOccurred) {
            removeFile();
        }
    }

    public void releaseMediaRecorder(boolean errorOccurred) {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();

            mMediaRecorder = null;
        }
        if (errorOccurred) {
            removeFile();
        }
    }

    private void removeFile() {
        if (mOutputFile.exists()) {
            mOutputFile.delete();
        }
    }

    private File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.app_name));

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        // Fixed-width, zero-padded fields such as "<app>_yyyy_MM_dd_HH_mm_ss.mp4" make name order
        // match time order.
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + mContext.getString(R.string.app_name) + "_" + timeStamp + ".mp4");
        return mediaFile;
    }

    private File findOlderFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.app_name));

        if (!dir.exists()) {
            return null;
        }

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Locked clips begin with "L", so this prefix filter leaves them out.
                return name.startsWith(mContext.getString(R.string.app_name));
            }
        };

        File[] files = dir.listFiles(filter);

        if (files == null || files.length == 0) {
            return null;
        }

        // File names carry a sortable timestamp, so the first one is the oldest
        Arrays.sort(files);

        return files[0];
    }

    private boolean isFreeSpace() {
        StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // Casting to long before multiplying avoids int overflow. Example: 4,096-byte blocks ×
        // 100,000 available = 409,600,000 bytes, / 1,048,576 = 390 after integer division, not
        // above 512, so the oldest clip is deleted.
        long freeSpace = (long)stats.getBlockSize() * (long)stats.getAvailableBlocks() / MEGABYTE;
        if (freeSpace > MIN_FREE_MEGABYTE) {
            return true;
        } else {
            File oldFile = findOlderFile();
            // At most one file is deleted per call, and free space is not measured again
            // afterwards.
            return oldFile != null && oldFile.delete();
        }
    }

    private CamcorderProfile getCamProfile() {
        // "<package>_preferences" is the file default shared preferences use. A missing or
        // unmatched quality value falls back to 480p.
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String qualityString = preferences.getString(mContext.getString(R.string.settings_quality_spinner_key), mContext.getString(R.string.quality_480p));

        if (qualityString.equalsIgnoreCase(mContext.getString(R.string.quality_1080p))) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
        } else if (qualityString.equalsIgnoreCase(mContext.getString(R.string.quality_720p))) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        } else {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        switch (what) {
            // Other info codes are ignored.
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                mService.stopRecordingFromMediaRecorder();
            break;
        }
    }
}
