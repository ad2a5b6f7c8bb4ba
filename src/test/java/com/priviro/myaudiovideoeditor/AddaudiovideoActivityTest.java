/*
 * Drives the add-audio screen under Robolectric from start to finish. The screen opens a video
 * picker at once. A menu item then asks for audio, and ffmpeg writes a file whose saved path is
 * read back from the toast and probed. Two shorter tests cover a video URI that resolves to no
 * file and a cancelled first picker.
 */
package com.priviro.myaudiovideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddaudiovideoActivityTest {

    @Test
    public void replacesTheAudioOfThePickedVideo() throws Exception {
        Uri video = TestMedia.video("clip.mp4", 3, "testsrc=size=160x120:rate=10");
        Uri audio = Uri.fromFile(TestMedia.make("tone.m4a", 2, "sine=frequency=880"));
        AddaudiovideoActivity activity = Robolectric.setupActivity(AddaudiovideoActivity.class);
        ShadowActivity screen = shadowOf(activity);

        // setupActivity has already run onCreate, so the video picker must be the first activity
        // started, with request code 123.
        ShadowActivity.IntentForResult videoPicker = screen.getNextStartedActivityForResult();
        assertEquals(123, videoPicker.requestCode);
        screen.receiveResult(videoPicker.intent, Activity.RESULT_OK, new Intent().setData(video));
        // Robolectric never prepares a VideoView by itself, so this fires the prepared listener,
        // which sets the range bar and the right-hand label checked next.
        TestMedia.prepare(activity.findViewById(R.id.videoViewav));
        RangeSeekBar<?> range = activity.findViewById(R.id.rangeSeekBarav);
        // The 3000 ms length that TestMedia registered for the clip shows as 3 at the range bar's
        // upper end and as 00:00:03 in the label.
        assertEquals(3, range.getSelectedMaxValue().intValue());
        assertEquals("00:00:03", ((TextView) activity.findViewById(R.id.tvRightav)).getText().toString());

        screen.clickMenuItem(R.id.addaudio);
        ShadowActivity.IntentForResult audioPicker = screen.getNextStartedActivityForResult();
        assertEquals(456, audioPicker.requestCode);
        screen.receiveResult(audioPicker.intent, Activity.RESULT_OK, new Intent().setData(audio));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // ffmpeg runs on its own thread and its result comes back through the main looper, so the
        // toast is polled for rather than read at once.
        String toast = TestMedia.awaitToast();
        assertTrue(toast, toast.startsWith("File saved at ") && toast.contains("/MyAVEditor/Added Audio to Video/"));
        // ffprobe prints one codec type per stream, so the written file must hold exactly one
        // video stream and then one audio stream.
        assertEquals("video\naudio", TestMedia.probe(toast.substring("File saved at ".length()), "stream=codec_type"));
    }

    @Test
    public void anUnresolvableVideoIsAskedForAgainBeforeTheAudio() {
        AddaudiovideoActivity activity = Robolectric.setupActivity(AddaudiovideoActivity.class);
        ShadowActivity screen = shadowOf(activity);
        Uri nowhere = Uri.parse("content://nowhere/video/1");
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(nowhere));
        assertEquals("Can't find the file of content://nowhere/video/1", ShadowToast.getTextOfLatestToast());

        screen.clickMenuItem(R.id.addaudio);
        // No video was kept, so the audio menu item opens the video picker (123) again instead of
        // the audio picker (456).
        assertEquals(123, screen.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aCancelledVideoPickerClosesTheScreen() {
        AddaudiovideoActivity activity = Robolectric.setupActivity(AddaudiovideoActivity.class);
        ShadowActivity screen = shadowOf(activity);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
