// Stand-in for the mobile-ffmpeg library's Config (not served by any registry here): the return
// codes and the log and statistics callbacks that FFmpeg.executeAsync reports to.
package com.arthenica.mobileffmpeg;

public class Config {
    /** ffmpeg's exit code on success. */
    public static final int RETURN_CODE_SUCCESS = 0;
    /** ffmpeg's exit code when it is interrupted. */
    public static final int RETURN_CODE_CANCEL = 255;

    static LogCallback logCallback;
    static StatisticsCallback statisticsCallback;

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }
}
