/*
 * Holds one shared Camera behind a lazily created singleton, and uses it to open the camera,
 * restart its preview on a given surface, switch night scene mode and save still JPEGs under the
 * public Pictures folder. init() must run before getInstance(), which returns null until then, and
 * takePhoto() goes through that instance. The instance methods other than takePhoto do nothing
 * when no camera is held. A failure to open is not thrown but broadcast to the main activity with
 * the start-failure code.
 */
package com.weldania.drivecam.camera;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.weldania.drivecam.CaptureService;
import com.weldania.drivecam.MainActivity;
import com.weldania.drivecam.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraManager {

    private Camera mCamera;
    private static CameraManager mCameraManager;

    public static void init() {
        if (mCameraManager == null) {
            mCameraManager = new CameraManager();
        }
    }

    public static CameraManager getInstance() {
        return mCameraManager;
    }

    public void setCamera(Context context) {
        try {
            // With no id, Camera.open() opens the first back-facing camera and throws
            // RuntimeException when it is busy or missing; the catch then broadcasts and mCamera
            // keeps its previous value.
            mCamera = Camera.open();
            mCamera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera camera) {
                    Log.e("Camera error", "" + error);
                }
            });
        }
        catch (RuntimeException re) {
            // Tell the main activity that the camera could not be opened
            Intent intent = new Intent(MainActivity.MAIN_ACTIVITY_FILTER);
            intent.putExtra(MainActivity.SERVICE_RECEIVER, CaptureService.START_FAIL);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Only drops the reference so that later calls see no camera; the Camera object is not
     * released here.
     */
    public void setCamera() {
        mCamera = null;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public void startPreview(final SurfaceHolder surfaceHolder) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one; the refresh then runs on that thread one second later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mCamera != null) {
                        // Stopping first lets the new surface be attached before the preview
                        // restarts; if setPreviewDisplay throws, startPreview is skipped and the
                        // preview stays stopped.
                        mCamera.stopPreview();
                        mCamera.setPreviewDisplay(surfaceHolder);
                        mCamera.startPreview();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Static and applied to whatever Camera is passed, in one setParameters call; 100 is the top
     * of the 1 to 100 JPEG quality scale.
     */
    public static void setCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setJpegQuality(100);
        camera.setParameters(parameters);
    }

    public static void takePhoto(final Context context) {
        if (getInstance().getCamera() != null) {
            try {
                // Only the JPEG callback is given, as the shutter and raw callbacks are null. A
                // RuntimeException from takePicture, such as during another capture, shows the
                // failure toast.
                getInstance().getCamera().takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        File pictureFile = getOutputMediaFile(context);
                        if (pictureFile != null) {
                            // Taking a picture stops the preview, so it is restarted here, before
                            // the bytes are written.
                            camera.startPreview();
                            try {
                                FileOutputStream fos = new FileOutputStream(pictureFile);
                                try {
                                    fos.write(data);
                                } finally {
                                    fos.close();
                                }
                                Toast.makeText(context, context.getString(R.string.take_picture_successful), Toast.LENGTH_LONG).show();
                            } catch (FileNotFoundException e) {
                                Toast.makeText(context, context.getString(R.string.take_picture_failed), Toast.LENGTH_LONG).show();
                            } catch (IOException e) {
                                Toast.makeText(context, context.getString(R.string.take_picture_failed), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            } catch (RuntimeException re) {
                Toast.makeText(context, context.getString(R.string.take_picture_failed), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getString(R.string.take_picture_failed), Toast.LENGTH_LONG).show();
        }
    }

    private static File getOutputMediaFile(Context context){
        // Photos go to the same app-named folder as recordings. A null result means that folder is
        // missing and could not be created. Names use second resolution.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "DRIVECAM_IMG_"+ timeStamp + ".jpg");
        return mediaFile;
    }

    public void setNight(boolean night) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (night) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
            }
            else {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            }
            mCamera.setParameters(parameters);
        }
    }

    public boolean isNight() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            // Comparing from the constant side turns a null scene mode into false rather than an
            // exception.
            if (Camera.Parameters.SCENE_MODE_NIGHT.equalsIgnoreCase(parameters.getSceneMode())) {
                return true;
            }
        }
        return false;
    }

}
