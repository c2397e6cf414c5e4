/*
 * Checks under Robolectric that the merged manifest and the resources load. The running
 * application must be a BaseApplication, and exactly one activity of the app's own package must
 * answer the launcher intent. That activity must be SettingScreen.
 */
package com.sky.forecast.weather.radar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.sky.forecast.weather.radar.internet.BaseApplication;
import com.sky.forecast.weather.radar.screens.SettingScreen;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void launcherResolvesFromManifestAndResourcesLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof BaseApplication);
        // setPackage keeps launchers of other installed packages out, so the count below counts
        // only this app's entry points.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        assertEquals(SettingScreen.class.getName(), launchers.get(0).activityInfo.name);
        // A non-empty app_name shows that the string resources were found.
        assertTrue(context.getString(R.string.app_name).length() > 0);
    }
}
