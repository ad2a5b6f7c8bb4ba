// Stand-in for the mobile-ffmpeg library's ExecuteCallback: told the execution id and ffmpeg's exit code.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
