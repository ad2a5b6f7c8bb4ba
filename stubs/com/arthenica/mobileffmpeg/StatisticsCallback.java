// Stand-in for the mobile-ffmpeg library's StatisticsCallback: told each progress line of ffmpeg.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
