// Stand-in for the mobile-ffmpeg library's LogCallback: told each line that ffmpeg prints.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
