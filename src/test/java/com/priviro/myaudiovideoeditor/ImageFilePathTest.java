/*
 * Checks each branch of ImageFilePath.getPath against MediaStoreRows, a provider registered under
 * MediaStore's authority. MediaStoreRows answers any query with one row whose _data is built from
 * the URI and the id. Each expected path therefore shows which table and which id the resolver
 * asked for.
 */
package com.priviro.myaudiovideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageFilePathTest {

    /** A device's media store: each row's _data is /<kind>/<id>. */
    public static class MediaStoreRows extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Media documents are queried with an _id=? selection whose argument is the id, while
            // a plain content URI carries the id as its last segment.
            String id = selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment();
            MatrixCursor rows = new MatrixCursor(projection);
            // The second path segment names the table. For example, external/video/media with id
            // 12 gives /video/12, and the images table gives /images/5.
            rows.addRow(new Object[]{"/" + uri.getPathSegments().get(1) + "/" + id});
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void resolvesEachKindOfPickedUri() {
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        String media = "com.android.providers.media.documents";

        // A file URI yields its decoded path, so %20 comes back as a space.
        assertEquals("/sdcard/a b.mp4", ImageFilePath.getPath(context, Uri.parse("file:///sdcard/a%20b.mp4")));
        // A plain content URI is queried as it is, with no selection, so id 7 comes from its last
        // segment.
        assertEquals("/audio/7", ImageFilePath.getPath(context,
                Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7")));
        assertEquals("/video/12", ImageFilePath.getPath(context, DocumentsContract.buildDocumentUri(media, "video:12")));
        assertEquals("/images/5", ImageFilePath.getPath(context, DocumentsContract.buildDocumentUri(media, "image:5")));
        assertEquals("/audio/3", ImageFilePath.getPath(context, DocumentsContract.buildDocumentUri(media, "audio:3")));
        // Only a primary volume is resolved, by joining the external storage directory with the
        // part after the first colon.
        assertEquals(Environment.getExternalStorageDirectory() + "/Movies/a.mp4", ImageFilePath.getPath(context,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Movies/a.mp4")));
        // An https URI matches no branch and gives null.
        assertNull(ImageFilePath.getPath(context, Uri.parse("https://example.org/a.mp4")));
    }
}
