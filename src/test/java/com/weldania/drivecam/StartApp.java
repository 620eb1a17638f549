/*
 * Launches MainActivity once with native graphics, prints the quality label, whether each of six
 * views is visible, and the title and message of any dialog still showing, then draws the
 * activity's window, and that dialog's, into PNG files under target. The plain Robolectric runner
 * supplies the device, so none of DeviceHarness's shadows or setup apply here.
 */
package com.weldania.drivecam;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: launches MainActivity as Android does, with Robolectric as the host, prints what the
 * screen shows and writes target/main_screen.png and target/start_dialog.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("quality_label: " + ((TextView) activity.findViewById(R.id.quality_label)).getText());
        int[] ids = {R.id.capture_button, R.id.picture_button, R.id.preferences_button, R.id.scene_button, R.id.lock_button, R.id.time_label};
        for (int id : ids) {
            boolean visible = activity.findViewById(id).getVisibility() == View.VISIBLE;
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + (visible ? "visible" : "not visible"));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, so only one still showing is printed and
        // drawn.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog title: " + shadowOf(dialog).getTitle());
            System.out.println("dialog message: " + shadowOf(dialog).getMessage());
            writePng(dialog.getWindow().getDecorView(), "target/start_dialog.png");
        }
        writePng(activity.getWindow().getDecorView(), "target/main_screen.png");
    }

    private static void writePng(View view, String path) throws IOException {
        // The view must already be laid out, because a width or height of zero makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the stream throws if no
        // target folder exists there.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}
