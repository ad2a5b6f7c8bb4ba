package com.priviro.myaudiovideoeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Media made at test time with ffmpeg's lavfi sources, and the wait for FFmpeg's result. */
class TestMedia {

    /** Runs a program and returns what it prints; fails unless it exits with 0. */
    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output.trim();
    }

    /** A file made by ffmpeg under external storage from the lavfi sources, each lasting seconds. */
    static File make(String name, int seconds, String... sources) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        StringBuilder command = new StringBuilder("ffmpeg -y");
        for (String source : sources) {
            command.append(" -f lavfi -i ").append(source).append(":duration=").append(seconds);
        }
        run((command + " " + file.getPath()).split(" "));
        return file;
    }

    /** A video with sound that the preview's media player knows to last seconds. */
    static Uri video(String name, int seconds, String picture) throws Exception {
        Uri uri = Uri.fromFile(make(name, seconds, picture, "sine=frequency=440"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return uri;
    }

    /** Plays the platform's part: the preview's prepared listener gets a player of the picked video. */
    static void prepare(VideoView preview) throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(RuntimeEnvironment.getApplication(), Uri.parse(shadowOf(preview).getVideoURIString()));
        player.prepare();
        shadowOf(preview).getOnPreparedListener().onPrepared(player);
    }

    /** Runs the main looper until a toast shows, as FFmpeg's result comes from its own thread. */
    static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 1200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** What ffprobe says of a file's streams or format, e.g. "stream=codec_type". */
    static String probe(String path, String entries) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path);
    }
}
