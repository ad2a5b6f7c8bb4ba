// Stand-in for the mobile-ffmpeg library's FFmpeg (not served by any registry here): hands the
// command on to the ffmpeg program of the machine (Debian's ffmpeg package). As in the library, its
// log and statistics lines reach the callbacks on the background thread, and the exit code reaches
// the ExecuteCallback on the app's main thread.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong nextExecutionId = new AtomicLong(3000);

    /** Starts ffmpeg with these arguments in the background and returns its execution id at once. */
    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long executionId = nextExecutionId.getAndIncrement();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int returnCode = run(arguments);
            main.post(() -> callback.apply(executionId, returnCode));
        }, "ffmpeg-" + executionId).start();
        return executionId;
    }

    private static int run(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            // ffmpeg ends its progress lines with \r and its other lines with \n.
            Reader output = new InputStreamReader(process.getInputStream());
            StringBuilder line = new StringBuilder();
            for (int c; (c = output.read()) != -1; ) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    report(line.toString());
                    line.setLength(0);
                }
            }
            if (line.length() > 0) {
                report(line.toString());
            }
            return process.waitFor();
        } catch (IOException e) {
            report(e.toString());
            return 1;
        } catch (InterruptedException e) {
            return Config.RETURN_CODE_CANCEL;
        }
    }

    private static void report(String line) {
        LogCallback log = Config.logCallback;
        StatisticsCallback statistics = Config.statisticsCallback;
        if (log != null) {
            log.apply(new LogMessage(line));
        }
        if (statistics != null && (line.startsWith("frame=") || line.startsWith("size="))) {
            statistics.apply(new Statistics(line));
        }
    }
}
