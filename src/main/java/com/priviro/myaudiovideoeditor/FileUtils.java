/*
 * Resolves a picked URI to a File through ImageFilePath, turning a null path into a
 * FileNotFoundException whose message names the URI, so callers never get null back.
 */
package com.priviro.myaudiovideoeditor;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

/** The File behind a picked URI, as ImageFilePath resolves it. */
public class FileUtils {

    public static File getFileFromUri(Context context, Uri uri) throws FileNotFoundException {
        String path = ImageFilePath.getPath(context, uri);
        if (path == null) {
            throw new FileNotFoundException("Can't find the file of " + uri);
        }
        return new File(path);
    }
}
