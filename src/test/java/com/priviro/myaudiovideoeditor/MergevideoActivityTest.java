/*
 * Tests the merge screen. Tapping its button opens a multi-select video picker, and ffmpeg joins
 * the two picked videos into one file. ffprobe then checks that file's duration and frame size.
 * The pick helper answers the picker with both URIs as ClipData and waits for the result toast.
 * Other tests cover an input ffmpeg rejects, a single pick, a cancelled pick and a video that
 * resolves to no file.
 */
package com.priviro.myaudiovideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MergevideoActivityTest {

    @Test
    public void mergesThePickedVideosOneAfterTheOther() throws Exception {
        Uri first = TestMedia.video("first.mp4", 2, "testsrc=size=160x120:rate=10");
        Uri second = TestMedia.video("second.mp4", 3, "testsrc=size=320x240:rate=25");
        MergevideoActivity activity = Robolectric.setupActivity(MergevideoActivity.class);
        ViewGroup banner = activity.findViewById(R.id.vbannerAdLayout);
        // The banner container must hold exactly one child once setup is done.
        assertEquals(1, banner.getChildCount());

        String toast = pick(activity, first, second);

        assertTrue(toast, toast.startsWith("File saved at ") && toast.contains("/MyAVEditor/Merge Videos/"));
        String written = toast.substring("File saved at ".length());
        // Clips of 2 and 3 seconds played back to back give about 5 seconds, and 0.3 allows for
        // rounding at the join.
        assertEquals(5.0, Double.parseDouble(TestMedia.probe(written, "format=duration")), 0.3);
        // The output must be 640x480, whatever the two inputs' sizes of 160x120 and 320x240.
        assertEquals("640,480", TestMedia.probe(written, "stream=width,height").trim());
    }

    @Test
    public void aCommandThatFFmpegRejectsToastsTheFailure() throws Exception {
        Uri video = TestMedia.video("clip.mp4", 2, "testsrc=size=160x120:rate=10");
        // A text file with a video extension makes ffmpeg exit with a non-zero code once the merge
        // runs.
        File text = File.createTempFile("notes", ".mp4");
        Files.writeString(text.toPath(), "not a video");
        MergevideoActivity activity = Robolectric.setupActivity(MergevideoActivity.class);

        String toast = pick(activity, video, Uri.fromFile(text));

        assertEquals("Please remove special characters from video filename and try again", toast);
        // After a failed run, the progress dialog must already be dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void warnsOfPicksItCannotMerge() throws Exception {
        MergevideoActivity activity = Robolectric.setupActivity(MergevideoActivity.class);
        ShadowActivity screen = shadowOf(activity);
        activity.onClick(null);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/one.mp4")));
        assertEquals("Please select atleast two files", ShadowToast.getTextOfLatestToast());
        activity.onClick(null);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("No Video selected!!", ShadowToast.getTextOfLatestToast());
        // The second URI resolves to no file. Unlike FileUtils' message, this toast names no URI.
        assertEquals("Can't find the file of a selected video",
                pick(activity, Uri.parse("file:///sdcard/one.mp4"), Uri.parse("content://nowhere/video/1")));
    }

    /** Taps the layout's button and answers the multi-select picker with these videos. */
    private static String pick(MergevideoActivity activity, Uri first, Uri second) throws Exception {
        ShadowActivity screen = shadowOf(activity);
        ViewGroup banner = activity.findViewById(R.id.vbannerAdLayout);
        ((ViewGroup) banner.getParent()).getChildAt(0).performClick();
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        // The started intent wraps the picker intent in EXTRA_INTENT, and that inner intent must
        // allow several picks for two videos to come back.
        Intent chosen = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(chosen.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData videos = ClipData.newRawUri("videos", first);
        videos.addItem(new ClipData.Item(second));
        Intent result = new Intent();
        result.setClipData(videos);
        screen.receiveResult(picker.intent, Activity.RESULT_OK, result);
        return TestMedia.awaitToast();
    }
}
