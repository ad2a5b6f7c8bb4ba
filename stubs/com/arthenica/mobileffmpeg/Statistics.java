// Stand-in for the mobile-ffmpeg library's Statistics: one progress line of ffmpeg
// ("frame=... time=... speed=...").
package com.arthenica.mobileffmpeg;

public class Statistics {
    private final String line;

    Statistics(String line) {
        this.line = line;
    }

    @Override
    public String toString() {
        return line;
    }
}
