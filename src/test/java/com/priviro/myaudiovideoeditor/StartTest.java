/*
 * Launches each activity that the app lists as a launcher entry and checks that it shows an action
 * bar titled with the entry's label. Labels and titles are gathered into a map, so the last
 * assertion also proves these are the only three labels.
 */
package com.priviro.myaudiovideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void eachScreenStartsFromItsLauncherEntryWithItsTitle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packages = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        Map<String, String> titles = new HashMap<>();
        for (ResolveInfo entry : packages.queryIntentActivities(launcher, 0)) {
            // Loading the class by its name means a new launcher entry is tested without any
            // change here.
            Class<? extends Activity> screenClass = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(screenClass,
                    new Intent(launcher).setClassName(context, entry.activityInfo.name)).setup().get();
            assertTrue(screen.getSupportActionBar().isShowing());
            titles.put(entry.loadLabel(packages).toString(), screen.getSupportActionBar().getTitle().toString());
        }
        assertEquals(Map.of("Add Audio", "Add Audio", "Merge Videos", "Merge Videos", "Add Watermark", "Add Watermark"), titles);
    }
}
