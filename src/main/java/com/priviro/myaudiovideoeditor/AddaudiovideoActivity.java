/*
 * Lets the user pick a video, preview it on a loop with a range bar measured in seconds, then pick
 * an audio track and choose how to combine it, after which FFmpeg writes a new MP4 under external
 * storage. onCreate opens the video picker. Its result starts playback and stores the video path.
 * The menu action then opens the audio picker, whose result stores the audio path and shows a
 * choice dialog. A tap in that dialog calls executeCommand with the range bar's start, which
 * builds the FFmpeg arguments and hands them to execFFmpegBinary to run asynchronously behind a
 * progress dialog.
 */
package com.priviro.myaudiovideoeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

public class AddaudiovideoActivity extends AppCompatActivity {
    private VideoView videoViewav;
    private RangeSeekBar rangeSeekBarav;
    private TextView tvLeftav, tvRightav;
    MediaController mcav;
    /**
     * Filesystem paths resolved by FileUtils.getFileFromUri in onActivityResult; FFmpeg receives
     * these paths, not the content URIs.
     */
    private String video_url, audio_url;
    /**
     * Holds the text of the tapped entry from R.array.addaudio; executeCommand compares it with
     * two literal strings and runs nothing if neither matches.
     */
    String select;
    private ProgressDialog progressDialog;
    /**
     * Set in executeCommand and read again in the FFmpeg completion callback to report where the
     * file was written.
     */
    private String vid_fileName;
    /**
     * Kept in a field so the dialog's own click listener can dismiss it after starting the
     * command.
     */
    AlertDialog choiceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addaudiovideo);

        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Navigation and status bar colours can only be set from Lollipop onward, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(AddaudiovideoActivity.this, R.color.colorPrimary));
            getWindow().setStatusBarColor(ContextCompat.getColor(AddaudiovideoActivity.this, R.color.colorPrimary));
        }
        AddaudiovideoActivity.this.setTitle("Add Audio");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        progressDialog = new ProgressDialog(AddaudiovideoActivity.this);
        progressDialog.setTitle(null);
        progressDialog.setCancelable(false);
        rangeSeekBarav = findViewById(R.id.rangeSeekBarav);

        tvLeftav = findViewById(R.id.tvLeftav);
        tvRightav = findViewById(R.id.tvRightav);
        videoViewav = findViewById(R.id.videoViewav);
        // Stays hidden until a video has been picked and onActivityResult makes it visible.
        videoViewav.setVisibility(View.INVISIBLE);
        videoViewav.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The MediaController is created and anchored only once the player reports a video
                // size.
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        mcav = new MediaController(AddaudiovideoActivity.this);
                        videoViewav.setMediaController(mcav);
                        mcav.setAnchorView(videoViewav);
                    }
                });

                // The range bar works in whole seconds, so milliseconds are truncated; for
                // example, 125500 ms gives 125, shown on the right as "00:02:05".
                int duration = mp.getDuration() / 1000;
                tvLeftav.setText("00:00:00");
                tvRightav.setText(getTime(mp.getDuration() / 1000));
                mp.setLooping(true);
                rangeSeekBarav.setRangeValues(0, duration);
                rangeSeekBarav.setSelectedMinValue(0);
                rangeSeekBarav.setSelectedMaxValue(duration);
                rangeSeekBarav.setEnabled(true);
                rangeSeekBarav.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                        // Moving the range bar seeks to its start value in milliseconds; for
                        // example, a minimum of 7 seeks to 7000.
                        videoViewav.seekTo((int) minValue * 1000);

                        tvLeftav.setText(getTime(bar.getSelectedMinValue().intValue()));
                        tvRightav.setText(getTime(bar.getSelectedMaxValue().intValue()));
                    }


                });

            }
        });

        // Request code 123 marks the video picker; onActivityResult matches on it.
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,
                "Select Video"), 123);


    }


    @Override
    protected void onDestroy() {
        // Drops the controller and stops playback so the view no longer holds the player.
        if (mcav != null) {
            mcav = null;
        }
        if (videoViewav != null) {
            videoViewav.stopPlayback();
            videoViewav = null;
        }
        // A command still running keeps going, and its progress dialog goes with the screen.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.addaudiomenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.addaudio:
                // Without a video path the video picker opens again before the audio is asked for.
                if (video_url == null) {
                    startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), "Select Video"), 123);
                    break;
                }
                // Request code 456 marks the audio picker, which lists audio from MediaStore's
                // external collection.
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                intent = Intent.createChooser(intent, "Select Audio");
                startActivityForResult(intent, 456);
        }
        // Reports every item as handled, including ids not listed in the switch.
        return true;
    }

    private void executeCommand(int startMs, int endMs) {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();

        File myDir = new File(externalStorageDirectory.getPath() + "/MyAVEditor/Added Audio to Video");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        // "HH" is the 24-hour clock, and the name resolves only to the second. "-y" lets FFmpeg
        // overwrite an existing file of the same name.
        String timeStamp = DateFormat.format("ddMMyyyy_HHmmss", new Date()).toString();
        vid_fileName = externalStorageDirectory.getPath() + "/MyAVEditor/Added Audio to Video/"
                + timeStamp + ".mp4";

        // Replace mode maps only the first stream of the video and the first stream of the audio
        // and copies the video stream. The start offset goes in whole seconds; for example, 7000
        // ms becomes "7", which -itsoffset applies to the audio input.
        if (select.equals("Replace Audio")) {

            execFFmpegBinary(new String[]{"-y", "-i", video_url, "-itsoffset", "" + startMs / 1000, "-i", audio_url, "-map", "0:0", "-map", "1:0", "-c:v", "copy", "-preset", "ultrafast", "-async", "1", vid_fileName});
        } else if (select.equals("Add Audio + Original")) {

            // Mix mode passes the amix filter and maps the video stream plus the audio of both
            // inputs, with the same seconds offset applied to the added audio.
            execFFmpegBinary(new String[]{"-y", "-i", video_url, "-itsoffset", "" + startMs / 1000, "-i", audio_url, "-vcodec", "copy", "-filter_complex", "amix", "-map", "0:v", "-map", "0:a", "-map", "1:a", "-c:v", "copy", "-preset", "ultrafast", "-async", "1", vid_fileName});

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, including backing out of the audio picker, closes the whole
        // screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == 123) {


                if (null == data) {
                    return;
                }
                Uri uri = data.getData();
                try {
                    // Playback uses the URI directly, but FFmpeg needs a file path. If resolving
                    // the path throws, a toast shows the message and video_url keeps its earlier
                    // value.
                    File sourceFile = FileUtils.getFileFromUri(AddaudiovideoActivity.this, uri);
                    videoViewav.setVisibility(View.VISIBLE);
                    videoViewav.setVideoURI(uri);
                    videoViewav.start();

                    video_url = sourceFile.getPath();


                } catch (Exception ex) {
                    Toast.makeText(AddaudiovideoActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }


            } else if (requestCode == 456) {
                if (null == data) {
                    return;
                }
                Uri audioUri = data.getData();

                try {
                    File audioFile = FileUtils.getFileFromUri(AddaudiovideoActivity.this, audioUri);
                    audio_url = audioFile.getPath();


                    // The array is read from the same resource as the dialog items, so the tapped
                    // index maps straight to its text.
                    final String[] choices = getResources().getStringArray(R.array.addaudio);
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
                    alt_bld.setTitle("Choose");
                    // The dialog cannot be cancelled, so it closes only once an option is picked.
                    alt_bld.setCancelable(false);

                    alt_bld.setSingleChoiceItems(R.array.addaudio, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {

                            select = choices[index];

                            // Converts range bar seconds to milliseconds; for example, 12 becomes
                            // 12000, which executeCommand divides back to "12".
                            executeCommand(rangeSeekBarav.getSelectedMinValue().intValue() * 1000, rangeSeekBarav.getSelectedMaxValue().intValue() * 1000);


                            choiceDialog.dismiss();
                        }
                    });

                    // Must be assigned before any tap, because the listener dismisses it through
                    // this field.
                    choiceDialog = alt_bld.create();

                    choiceDialog.show();
                } catch (Exception ex) {
                    Toast.makeText(AddaudiovideoActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            AddaudiovideoActivity.this.finish();
        }
    }

    /**
     * Installs log and statistics callbacks, shows the progress dialog, then starts FFmpeg
     * asynchronously and branches on its return code when it finishes.
     */
    private void execFFmpegBinary(final String[] command) {


        Config.enableLogCallback(new LogCallback() {
            @Override
            public void apply(LogMessage message) {
                Log.e("mobile-ffmpeg", message.getText());
            }
        });

        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                Log.d("Progressing", "Processing..." + newStatistics.toString());
                // Statistics arrive on FFmpeg's thread, so the dialog is shown again on the UI
                // thread on every update while FFmpeg runs, unless the screen is gone.
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        progressDialog.setMessage("Processing...");
                        progressDialog.show();
                    }
                });
            }
        });
        Log.d("Started", "Started command : ffmpeg " + Arrays.toString(command));
        progressDialog.setMessage("Processing...");
        progressDialog.show();
        // Returns an execution id at once; the lambda runs later with the final return code.
        long executionId = FFmpeg.executeAsync(command, (executionId1, returnCode) -> {


            // On success the dialog is dismissed and a long toast shows the output path.
            if (returnCode == RETURN_CODE_SUCCESS) {

                progressDialog.dismiss();

                Toast.makeText(AddaudiovideoActivity.this, "File saved at " + vid_fileName, Toast.LENGTH_LONG).show();

            } else if (returnCode == RETURN_CODE_CANCEL) {
                Log.e("Cancelled", "Async command execution cancelled by user.");

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }


            } else {
                // Any code other than success or cancel is treated as a failure, and the user gets
                // a generic toast.
                Log.e("Failed", String.format("Async command execution failed with returnCode=%d.", returnCode));
                Toast.makeText(AddaudiovideoActivity.this, "Something went wrong, Please try again later.", Toast.LENGTH_SHORT).show();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

            }
        });
        // Logs the id returned by executeAsync, logged before the command has finished.
        Log.e("Merge", "execFFmpegMergeVideo executionId-" + executionId);

    }

    /**
     * Splits seconds into zero-padded hours, minutes and seconds; for example, 3725 gives
     * "01:02:05". Hours are not wrapped, so 360000 seconds gives "100:00:00".
     */
    private String getTime(int seconds) {
        int hr = seconds / 3600;
        int rem = seconds % 3600;
        int mn = rem / 60;
        int sec = rem % 60;
        return String.format("%02d", hr) + ":" + String.format("%02d", mn) + ":" + String.format("%02d", sec);
    }
}
