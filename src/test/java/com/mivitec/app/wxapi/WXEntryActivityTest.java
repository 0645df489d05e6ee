/*
 * Checks that an explicit intent naming WXEntryActivity resolves to that class through the app's
 * package manager and that the activity is exported, then starts it with Robolectric and confirms
 * it reaches the resumed stage.
 */
package com.mivitec.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatOpensTheExportedEntryActivity() {
        Intent intent = new Intent().setComponent(
                new ComponentName("com.mivitec.app", "com.mivitec.app.wxapi.WXEntryActivity"));
        // Flags 0 adds no match filters; if nothing matches, resolveActivity returns null and the
        // next line fails with a NullPointerException rather than an assertion.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(WXEntryActivity.class.getName(), info.activityInfo.name);
        // Exported must be true so that another app, launching by component name, may open this
        // activity.
        assertTrue(info.activityInfo.exported);

        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
    }
}
