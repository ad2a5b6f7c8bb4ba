/*
 * Lets the user pick several videos, finds each one's file path and merges them with FFmpeg into
 * one 640x480 MP4 under MyAVEditor/Merge Videos on external storage. onClick opens a multi-select
 * picker; onActivityResult gathers the paths into videoPaths, and only when every path resolves
 * does executeCommand build an argument list and pass it to execFFmpegBinary, which runs it
 * asynchronously behind a progress dialog. That dialog is created once in onCreate and is shared
 * by each run and by onDestroy. A Unity banner is set up in onCreate and loaded again on each
 * onStart.
 */
package com.priviro.myaudiovideoeditor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.IUnityBannerListener;
import com.unity3d.services.banners.UnityBanners;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

public class MergevideoActivity extends AppCompatActivity {

    private String GameID = "YOUR_UNITY_GAME_ID";
    private Boolean testMode = false;
    /**
     * Set anew for every merge and read later by the completion callback's toast, so it names the
     * most recently started output.
     */
    private String vid_fileName;
    private String bannerAdPlacement1 = "AVBanner1";

    /**
     * Rebuilt on each picker result, with one entry per picked item in pick order; that order
     * fixes each file's FFmpeg input index and its place in the joined video.
     */
    List<String> videoPaths;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mergevideo);
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        UnityAds.initialize(this, GameID, testMode);

        UnityBanners.setBannerListener(new IUnityBannerListener() {
            @Override
            public void onUnityBannerLoaded(String placementId, View view) {
                ((ViewGroup) findViewById(R.id.vbannerAdLayout)).removeView(view);
                ((ViewGroup) findViewById(R.id.vbannerAdLayout)).addView(view);
            }

            @Override
            public void onUnityBannerUnloaded(String placementId) {
            }

            @Override
            public void onUnityBannerShow(String placementId) {
            }

            @Override
            public void onUnityBannerClick(String placementId) {
            }

            @Override
            public void onUnityBannerHide(String placementId) {
            }

            @Override
            public void onUnityBannerError(String message) {
            }
        });

        setTitle("Merge Videos");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(null);
        // The user can't dismiss the dialog, so it stays up until the FFmpeg callback or onDestroy
        // closes it.
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the banner is requested again each time the screen comes back
        // into view.
        UnityBanners.loadBanner(this, bannerAdPlacement1);
    }

    @Override
    protected void onDestroy() {
        // A merge still running keeps going, and its progress dialog goes with the screen.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @SuppressLint("IntentReset")
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        // This extra lets the picker return several items, which arrive as ClipData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("video/*");
        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Select Video"), 123);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returning true marks every menu item as handled; only the home arrow has an effect,
        // closing the screen.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 123 is the request code passed by onClick, so only results from that picker are
            // handled here.
            if (requestCode == 123) {

                videoPaths = new ArrayList<>();

                // A result without ClipData is refused with a prompt. A ClipData holding a single
                // item still goes on to the merge.
                if(data.getClipData() != null) {
                    ClipData mClipData = data.getClipData();

                    for(int i = 0; i < mClipData.getItemCount(); i++) {

                        ClipData.Item item = mClipData.getItemAt(i);
                        Uri uri = item.getUri();
                        // Each content Uri is turned into a file path, because FFmpeg reads its
                        // inputs from paths.
                        String videoPath = ImageFilePath.getPath(getApplicationContext(), uri);
                        videoPaths.add(videoPath);
                    }
                    // A video whose file can't be found stops the merge before a missing path reaches FFmpeg.
                    if (videoPaths.contains(null)) {
                        Toast.makeText(MergevideoActivity.this, "Can't find the file of a selected video", Toast.LENGTH_SHORT).show();
                    } else {
                        executeCommand();
                    }
                }else{
                    Toast.makeText(MergevideoActivity.this, "Please select atleast two files", Toast.LENGTH_SHORT).show();
                }
            }
        }else{
            // Any result other than RESULT_OK, such as backing out of the picker, ends up here.
            Toast.makeText(MergevideoActivity.this,"No Video selected!!",Toast.LENGTH_SHORT).show();
        }
    }

    private void executeCommand() {

        //fetch file name
        File externalStorageDirectory = Environment.getExternalStorageDirectory();

        File myDir = new File(externalStorageDirectory.getPath() + "/MyAVEditor/Merge Videos");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        String timeStamp = DateFormat.format("ddMMyyyy_HHmmss", new Date()).toString();
        // The name is built from the current time down to the second, so two merges started within
        // the same second write the same file, and -y overwrites it.
        vid_fileName = externalStorageDirectory.getPath() + "/MyAVEditor/Merge Videos/" + timeStamp + ".mp4";

        List<String> command_line= new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        StringBuilder builder2 = new StringBuilder();

        // -y makes FFmpeg overwrite an existing output file instead of stopping to ask.
        command_line.add("-y");

        for (int i = 0; i < videoPaths.size(); i++) {
            command_line.add("-i");
            command_line.add(videoPaths.get(i));
            // Every video stream is scaled to 640x480 with square pixels, since concat needs
            // matching frame sizes. With two inputs this builds
            // "[0:v]scale=640x480,setsar=1[v0];[1:v]scale=640x480,setsar=1[v1];".
            builder.append("[").append(i).append(":v]").append("scale=640x480,setsar=1[v").append(i).append("];");
            // Each scaled video is paired with its own input's audio, so every input must have an
            // audio stream or FFmpeg rejects the filter graph and the failure branch runs.
            builder2.append("[v").append(i).append("][").append(i).append(":a]");
        }

        // With two inputs the second part becomes "[v0][0:a][v1][1:a]concat=n=2:v=1:a=1", which
        // joins the pairs into one video and one audio track in pick order.
        builder2.append("concat=n=").append(videoPaths.size()).append(":v=1:a=1");
        command_line.add("-strict");
        command_line.add("experimental");

        command_line.add("-filter_complex");
        command_line.add(builder.toString() + builder2.toString());

        // These output settings are fixed for every merge: 48000 bit/s stereo audio at 22050 Hz,
        // and MPEG-4 video at 640x480, 30 fps and 2097k.
        command_line.add("-ab");
        command_line.add("48000");

        command_line.add("-ac");
        command_line.add("2");

        command_line.add("-ar");
        command_line.add("22050");

        command_line.add("-s");
        command_line.add("640x480");

        command_line.add("-r");
        command_line.add("30");

        command_line.add("-vcodec");
        command_line.add("mpeg4");

        command_line.add("-b");
        command_line.add("2097k");

        command_line.add(vid_fileName);

        execFFmpegBinary(command_line.toArray(new String[0]));
    }

    private void execFFmpegBinary(final String[] command) {
        // Both callbacks are set on the static Config, so they apply to FFmpeg runs across the
        // process and only write to the log.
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

        Log.d("Started", "Started command : ffmpeg "+ Arrays.toString(command));
        progressDialog.setMessage("Processing...");
        progressDialog.show();

        // executeAsync returns at once. The lambda runs when FFmpeg ends and picks a branch by
        // return code: success, cancel, or any other code as a failure.
        final long executionId = FFmpeg.executeAsync(command, (executionId1, returnCode) -> {
            if (returnCode == RETURN_CODE_SUCCESS) {
                progressDialog.dismiss();
                Toast.makeText(MergevideoActivity.this, "File saved at "+vid_fileName, Toast.LENGTH_LONG).show();
            } else if (returnCode == RETURN_CODE_CANCEL) {
                Log.e("Cancelled", "Async command execution cancelled by user.");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } else {
                Log.e("Failed", String.format("Async command execution failed with returnCode=%d.", returnCode));
                Toast.makeText(MergevideoActivity.this, "Please remove special characters from video filename and try again",Toast.LENGTH_LONG).show();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
        // The execution id is only logged here; nothing keeps it for cancelling the run.
        Log.e("Merge", "execFFmpegMergeVideo executionId-"+executionId);
    }
}
