/*
 * Lets the user pick a video, choose a time span on a range bar, enter pixel dimensions, pick an
 * image and a position, then burns that image into the video with FFmpeg as a timed overlay. Each
 * step ends by starting the next: the video picker result loads the player, the menu action asks
 * for a size and opens the image picker, and that result offers the positions whose choice
 * launches the encode. The activity fields carry the selections between these callbacks, so the
 * encode reads the video path, span, size, image path and position set earlier. Cancelling either
 * picker closes the screen.
 */
package com.priviro.myaudiovideoeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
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

public class WatermarkvideoActivity extends AppCompatActivity {

    /**
     * Set up once the video is prepared, and works in whole seconds from zero to the clip length.
     */
    private RangeSeekBar wmrangeSeekBar;
    private TextView wmvLeft, wmvRight;
    private VideoView wmvideoView;
    /**
     * Created only when the player reports a video size, so it stays null for a clip that never
     * reaches that point.
     */
    MediaController wmmc;
    /**
     * Milliseconds, copied from the range bar when the menu action runs; a selection of 10 to 20
     * seconds gives 10000 and 20000.
     */
    int startTime = 0, endTime = 0;
    /**
     * The video path given to FFmpeg and the output path, which is also used in the success
     * message.
     */
    private String wmvideo_url, vid_fileName;

    /**
     * Width and height are kept as the typed text and spliced into the scale filter; select holds
     * the position label chosen last.
     */
    String ed_width, ed_height, select;
    private String imagepath;
    /**
     * Kept in a field so the item click listener, built before the dialog exists, can dismiss it.
     */
    AlertDialog choiceDialog;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermarkvideo);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        setTitle("Add Watermark");
        ed_width = "";
        ed_height = "";

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        wmrangeSeekBar = findViewById(R.id.wmrangeSeekBar);
        wmvLeft = findViewById(R.id.wmvLeft);
        wmvRight = findViewById(R.id.wmvRight);
        wmvideoView = findViewById(R.id.wmvideoview);
        // Stays hidden until a video has been picked and handed to the view.
        wmvideoView.setVisibility(View.INVISIBLE);

        wmvideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        wmmc = new MediaController(WatermarkvideoActivity.this);
                        wmvideoView.setMediaController(wmmc);
                        wmmc.setAnchorView(wmvideoView);
                    }
                });

                // The duration is in milliseconds, and integer division drops the fraction, so
                // 125500 ms becomes 125 seconds, the upper end of the range bar.
                int duration = mp.getDuration() / 1000;
                wmvLeft.setText("00:00:00");
                wmvRight.setText(getTime(mp.getDuration() / 1000));
                // Looping keeps the preview running while the user adjusts the span.
                mp.setLooping(true);
                wmrangeSeekBar.setRangeValues(0, duration);
                wmrangeSeekBar.setSelectedMinValue(0);
                wmrangeSeekBar.setSelectedMaxValue(duration);
                wmrangeSeekBar.setEnabled(true);

                wmrangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {

                        // Moving either thumb seeks the preview to the start of the span, and both
                        // labels are redrawn from the selected values.
                        wmvideoView.seekTo((int) minValue * 1000);
                        wmvLeft.setText(getTime(bar.getSelectedMinValue().intValue()));
                        wmvRight.setText(getTime(bar.getSelectedMaxValue().intValue()));
                    }
                });

            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(null);
        // Not cancellable, so it stays up until the FFmpeg callback dismisses it or the screen is
        // destroyed.
        progressDialog.setCancelable(false);

        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 123 marks the video pick; onActivityResult branches on it.
        startActivityForResult(Intent.createChooser(intent, "Select Video"), 123);
    }

    @Override
    protected void onDestroy() {

        if (wmmc != null) {
            wmmc = null;
        }

        if (wmvideoView != null) {
            // Stopping playback releases the player before the view reference is dropped.
            wmvideoView.stopPlayback();
            wmvideoView = null;
        }
        // An encode still running keeps going, and its progress dialog goes with the screen.
        progressDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.postaudiomenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.postaudio:
                // Without a video path the video picker opens again before the watermark is asked for.
                if (wmvideo_url == null) {
                    startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), "Select Video"), 123);
                    break;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // Seconds from the range bar become milliseconds here; executeCommand divides them
                // back to seconds for the filter.
                startTime = wmrangeSeekBar.getSelectedMinValue().intValue() * 1000;
                endTime = wmrangeSeekBar.getSelectedMaxValue().intValue() * 1000;

                TextView tv = new TextView(this);
                tv.setText("Watermark Image size in px");
                tv.setPadding(10, 10, 10, 10);
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(Color.WHITE);
                tv.setBackgroundColor(Color.parseColor("#d6204e"));
                tv.setTextSize(20);
                builder.setCustomTitle(tv);

                View customView = LayoutInflater.from(this).inflate(R.layout.alertdialog, null);
                final EditText w_input = customView.findViewById(R.id.edit_width);
                final EditText h_input = customView.findViewById(R.id.edit_heigth);
                // Both fields start empty each time the dialog is built.
                w_input.setText("");
                h_input.setText("");

                builder.setView(customView);
                builder.setCancelable(false);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The text is compared as strings, so only an empty field or the exact
                        // text "0" counts as missing; when both are missing one toast covers both.
                        if ((w_input.getText().toString().equals("") || w_input.getText().toString().equals("0")) && (h_input.getText().toString().equals("") || h_input.getText().toString().equals("0"))) {
                            Toast.makeText(WatermarkvideoActivity.this, "Please enter Width and Heigth", Toast.LENGTH_SHORT).show();
                        } else if (!w_input.getText().toString().equals("") && !w_input.getText().toString().equals("0")) {
                            if (!h_input.getText().toString().equals("") && !h_input.getText().toString().equals("0")) {

                                // The size is stored only when both values pass, before the image
                                // picker opens with request code 456.
                                ed_width = w_input.getText().toString();
                                ed_height = h_input.getText().toString();

                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent, "Select Image"), 456);
                                // On the failure paths the dialog is not cancelled here.
                                dialog.cancel();

                            } else {
                                Toast.makeText(WatermarkvideoActivity.this, "Please enter Heigth", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(WatermarkvideoActivity.this, "Please enter Width", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();

                // Showing Alert Message
                alertDialog.show();
                break;

            case android.R.id.home:
                // The Up arrow closes the screen.
                finish();
                break;
        }
        return true;
    }

    //Executing FFmpeg Binary
    private void executeCommand(int stTime, int edTime) {

        // Output goes under a fixed folder on external storage, created on first use together with
        // any missing parent folders.
        File extStore = Environment.getExternalStorageDirectory();
        File myDir = new File(extStore.getPath() + "/MyAVEditor/Watermark Videos");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        // The name has one-second resolution and "HH" is a 24-hour field. Two runs in the same
        // second get the same path, and "-y" makes FFmpeg overwrite it.
        String name = DateFormat.format("ddMMyyyy_HHmmss", new Date()).toString();
        vid_fileName = extStore.getPath() + "/MyAVEditor/Watermark Videos/" + name + ".mp4";

        // Each branch builds the same command and differs only in the overlay x and y. The second
        // input is scaled to the typed size and labelled ovrl, then laid over the first video's
        // frames; enable limits it to the span, so 10000 and 20000 ms give between(t,10,20). Audio
        // is copied as is and video is re-encoded with libx264 at the ultrafast preset. A label
        // matching none of the seven branches starts no encode.
        if (select.equals("Top Left")) {
            // Top left sits 5 pixels in from both edges.
            String[] complexCommand = {"-y", "-i", wmvideo_url, "-i", imagepath,
                    "-filter_complex", "[1:v]scale=" + ed_width + ":" + ed_height + " [ovrl], [0:v][ovrl]overlay=5:5:enable='between(t," + (stTime / 1000) + "," + edTime / 1000 + ")'",
                    "-codec:a", "copy", "-strict", "-2", "-c:v", "libx264", "-preset", "ultrafast",
                    vid_fileName};
            execFFmpegBinary(complexCommand);

        } else if (select.equals("Top Right")) {
            // main_w-overlay_w-5 puts the image's right edge 5 pixels from the frame's right edge.
            String[] complexCommand = {"-y", "-i", wmvideo_url, "-i", imagepath,
                    "-filter_complex", "[1:v]scale=" + ed_width + ":" + ed_height + " [ovrl], [0:v][ovrl]overlay=main_w-overlay_w-5:5:enable='between(t," +
                    (stTime / 1000) + "," + edTime / 1000 + ")'", "-codec:a", "copy", "-strict", "-2", "-c:v",
                    "libx264", "-preset", "ultrafast", vid_fileName};
            execFFmpegBinary(complexCommand);

        } else if (select.equals("Bottom Left")) {
            // main_h-overlay_h-5 puts the image's bottom edge 5 pixels above the frame's bottom.
            String[] complexCommand = {"-y", "-i", wmvideo_url, "-i", imagepath,
                    "-filter_complex", "[1:v]scale=" + ed_width + ":" + ed_height + " [ovrl], [0:v][ovrl]overlay=5:main_h-overlay_h-5:enable='between(t," +
                    (stTime / 1000) + "," + edTime / 1000 + ")'", "-codec:a", "copy", "-strict", "-2", "-c:v",
                    "libx264", "-preset", "ultrafast", vid_fileName};
            execFFmpegBinary(complexCommand);

        } else if (select.equals("Bottom Right")) {
            String[] complexCommand = {"-y", "-i", wmvideo_url, "-i", imagepath,
                    "-filter_complex", "[1:v]scale=" + ed_width + ":" + ed_height + " [ovrl], [0:v][ovrl]overlay=main_w-overlay_w-5:main_h-overlay_h-5:enable='between(t," +
                    (stTime / 1000) + "," + edTime / 1000 + ")'", "-codec:a", "copy", "-strict", "-2", "-c:v",
                    "libx264", "-preset", "ultrafast", vid_fileName};
            execFFmpegBinary(complexCommand);

        } else if (select.equals("Center")) {
            // Halving the difference between frame and image size centres the image; a 1280-wide
            // frame with a 200-wide image gives x = 540.
            String[] complexCommand = {"-y", "-i", wmvideo_url, "-i", imagepath,
                    "-filter_complex", "[1:v]scale=" + ed_width + ":" + ed_height + " [ovrl], [0:v][ovrl]overlay=(main_w-overlay_w)/2:(main_h-overlay_h)/2:enable='between(t," +
                    (stTime / 1000) + "," + edTime / 1000 + ")'", "-codec:a", "copy", "-strict", "-2", "-c:v",
                    "libx264", "-preset", "ultrafast", vid_fileName};
            execFFmpegBinary(complexCommand);

        } else if (select.equals("Center Left")) {
            // Vertically centred, 5 pixels from the left edge.
            String[] complexCommand = {"-y", "-i", wmvideo_url, "-i", imagepath,
                    "-filter_complex", "[1:v]scale=" + ed_width + ":" + ed_height + " [ovrl], [0:v][ovrl]overlay=5:(main_h-overlay_h)/2:enable='between(t," +
                    (stTime / 1000) + "," + edTime / 1000 + ")'", "-codec:a", "copy", "-strict", "-2", "-c:v",
                    "libx264", "-preset", "ultrafast", vid_fileName};
            execFFmpegBinary(complexCommand);

        } else if (select.equals("Center Right")) {
            // Vertically centred, 5 pixels from the right edge.
            String[] complexCommand = {"-y", "-i", wmvideo_url, "-i", imagepath,
                    "-filter_complex", "[1:v]scale=" + ed_width + ":" + ed_height + " [ovrl], [0:v][ovrl]overlay=main_w-overlay_w-5:(main_h-overlay_h)/2:enable='between(t," +
                    (stTime / 1000) + "," + edTime / 1000 + ")'", "-codec:a", "copy", "-strict", "-2", "-c:v",
                    "libx264", "-preset", "ultrafast", vid_fileName};
            execFFmpegBinary(complexCommand);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than OK, from either picker, closes the activity, so backing out of a
        // picker leaves the editor.
        if (resultCode == RESULT_OK) {
            if (requestCode == 123) {
                if (data != null) {
                    Uri wmmVideoUri = data.getData();

                    try {
                        // The path from FileUtils is what FFmpeg reads, while the view plays the
                        // Uri directly; if the lookup throws, the view and the stored path are
                        // left as they were.
                        File filePath = FileUtils.getFileFromUri(this, wmmVideoUri);

                        wmvideoView.setVisibility(View.VISIBLE);
                        wmvideoView.setVideoURI(wmmVideoUri);
                        wmvideoView.start();
                        wmvideo_url = filePath.getAbsolutePath();

                    } catch (Exception e) {
                        Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 456) {
                if (data != null) {
                    Uri selectedImage = data.getData();
                    try {
                        // The image path must be set before a position can be chosen, because the
                        // click starts the encode at once.
                        imagepath = FileUtils.getFileFromUri(getApplicationContext(), selectedImage).getPath();

                        final String[] choices = getResources().getStringArray(R.array.wposition);
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                        dialogBuilder.setTitle("Watermark position in Video");
                        dialogBuilder.setCancelable(false);
                        // With -1 nothing is preselected, so the first tap picks the position.
                        dialogBuilder.setSingleChoiceItems(R.array.wposition, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // The label is stored before executeCommand reads it, and the
                                // dialog closes after the encode has started.
                                select = choices[item];

                                executeCommand(startTime, endTime);
                                choiceDialog.dismiss();
                            }
                        });
                        choiceDialog = dialogBuilder.create();
                        choiceDialog.show();

                    } catch (Exception e) {
                        // A failed image lookup only shows the exception message; no position
                        // dialog appears.
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

        } else {
            finish();
        }
    }

    private void execFFmpegBinary(final String[] command) {

        // Both callbacks only log; the statistics are not shown in the progress dialog.
        Config.enableLogCallback(new LogCallback() {
            @Override
            public void apply(LogMessage message) {
                Log.e("mobile-ffmpeg", message.getText());
            }
        });

        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                Log.d("Progressing", "Processing..." + newStatistics.toString());
            }
        });

        Log.d("Started", "Started command : ffmpeg " + Arrays.toString(command));
        progressDialog.setMessage("Processing...");
        // Shown before the async call, so it is up for the whole encode.
        progressDialog.show();

        // The call returns an execution id right away; the lambda runs once FFmpeg finishes and
        // dismisses the dialog for success, cancel or failure alike.
        long executionId = FFmpeg.executeAsync(command, (executionId1, returnCode) -> {
            if (returnCode == RETURN_CODE_SUCCESS) {
                progressDialog.dismiss();
                // vid_fileName is the path executeCommand set just before this run.
                Toast.makeText(WatermarkvideoActivity.this, "File saved at " + vid_fileName, Toast.LENGTH_LONG).show();

            } else if (returnCode == RETURN_CODE_CANCEL) {
                Log.e("Cancelled", "Async command execution cancelled by user.");
                if (progressDialog != null)
                    progressDialog.dismiss();

            } else {
                // Any code other than success or cancel counts as a failure, logged with its
                // number.
                Log.e("Failed", String.format("Async command execution failed with returnCode=%d.", returnCode));
                Toast.makeText(WatermarkvideoActivity.this, "Something went wrong, Please try again later.", Toast.LENGTH_SHORT).show();

                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });

        Log.e("Merge", "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * Splits a count of seconds into zero-padded hours, minutes and seconds; 3725 gives 1 hour,
     * 125 left, 2 minutes and 5 seconds, so "01:02:05".
     */
    private String getTime(int seconds) {
        int hr = seconds / 3600;
        int rem = seconds % 3600;
        int mn = rem / 60;
        int sec = rem % 60;
        // Hours are not capped at 23, so 90000 seconds shows as "25:00:00".
        return String.format("%02d", hr) + ":" + String.format("%02d", mn) + ":" + String.format("%02d", sec);
    }
}
