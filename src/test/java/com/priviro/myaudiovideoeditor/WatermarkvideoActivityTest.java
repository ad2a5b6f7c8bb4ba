/*
 * Tests the watermark screen. After a video is picked and its preview prepared, a size dialog from
 * the menu leads to an image picker and then a position list. ffmpeg then puts the image over the
 * chosen part of the video. The first test reads pixels of the written file to check that the
 * image shows only inside the range. It also destroys the screen during the encode. The second
 * test walks through the warnings for missing sizes and for an image that resolves to no file.
 */
package com.priviro.myaudiovideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WatermarkvideoActivityTest {

    @Test
    public void showsTheImageOverTheVideoInTheChosenRange() throws Exception {
        // Solid blue, so any strong red found later can only come from the watermark image.
        Uri video = TestMedia.video("blue.mp4", 4, "color=c=blue:size=160x120:rate=10");
        Uri image = Uri.fromFile(TestMedia.make("red.png", 1, "color=c=red:size=40x40:rate=1"));
        ActivityController<WatermarkvideoActivity> controller = Robolectric.buildActivity(WatermarkvideoActivity.class).setup();
        WatermarkvideoActivity activity = controller.get();
        ShadowActivity screen = shadowOf(activity);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(video));
        TestMedia.prepare(activity.findViewById(R.id.wmvideoview));
        @SuppressWarnings("unchecked")
        RangeSeekBar<Integer> range = activity.findViewById(R.id.wmrangeSeekBar);
        assertEquals(4, range.getSelectedMaxValue().intValue());
        // With the range at 1 to 3 seconds, the sample times 0.5 and 3.5 fall outside it and 2.5
        // falls inside.
        range.setSelectedMinValue(1);
        range.setSelectedMaxValue(3);

        // A size of 32 by 32 is accepted, so the image picker with request code 456 must start
        // next.
        enterSize(screen, "32", "32");
        ShadowActivity.IntentForResult imagePicker = screen.getNextStartedActivityForResult();
        assertEquals(456, imagePicker.requestCode);
        screen.receiveResult(imagePicker.intent, Activity.RESULT_OK, new Intent().setData(image));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Top Left
        // The screen goes (as on rotation) while the encode runs: its progress dialog goes with it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The toast is still awaited after destroy, so the encode must finish and report even with
        // the screen gone.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());

        String toast = TestMedia.awaitToast();
        assertTrue(toast, toast.startsWith("File saved at ") && toast.contains("/MyAVEditor/Watermark Videos/"));
        String written = toast.substring("File saved at ".length());
        // Red below 100 outside the range and above 150 inside it shows the overlay starting and
        // stopping with the range, and the wide margins allow for encoding loss.
        assertTrue("before the range", red(written, "0.5") < 100);
        assertTrue("inside the range", red(written, "2.5") > 150);
        assertTrue("after the range", red(written, "3.5") < 100);
    }

    @Test
    public void theSizeAndImageStepsWarnOfWhatIsMissing() {
        ShadowActivity screen = shadowOf(Robolectric.setupActivity(WatermarkvideoActivity.class));
        Uri video = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "clip.mp4"));
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(video));
        // A height of 0 counts as missing, like an empty field, so both are reported.
        enterSize(screen, "", "0");
        assertEquals("Please enter Width and Heigth", ShadowToast.getTextOfLatestToast());
        enterSize(screen, "32", "");
        assertEquals("Please enter Heigth", ShadowToast.getTextOfLatestToast());
        enterSize(screen, "", "32");
        assertEquals("Please enter Width", ShadowToast.getTextOfLatestToast());
        enterSize(screen, "32", "32");
        // Once the size is accepted the image picker opens, and an image URI with no provider
        // behind it gives FileUtils' message naming that URI.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nowhere/image/1")));
        assertEquals("Can't find the file of content://nowhere/image/1", ShadowToast.getTextOfLatestToast());
    }

    private static void enterSize(ShadowActivity screen, String width, String height) {
        // The size dialog opens from the menu item with id postaudio. Idling the main looper after
        // the positive button is pressed makes any toast or picker it triggers visible to the
        // caller.
        screen.clickMenuItem(R.id.postaudio);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_width)).setText(width);
        ((EditText) dialog.findViewById(R.id.edit_heigth)).setText(height);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The red of the pixel at 10,10, where the top left watermark stands, at that time of the video. */
    private static int red(String video, String time) throws Exception {
        // ffmpeg seeks to the time, takes one frame, keeps the 2x2 block at 10,10 and writes it to
        // standard output as raw rgb24, three bytes per pixel with red first.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", time, "-i", video, "-frames:v", "1",
                "-vf", "crop=2:2:10:10", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        // Masking with 255 turns the signed first byte into a value from 0 to 255.
        return ffmpeg.getInputStream().readAllBytes()[0] & 255;
    }
}
