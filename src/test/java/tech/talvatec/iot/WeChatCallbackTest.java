/*
 * Checks that the two WeChat callback activities resolve from the app's manifest for an explicit
 * intent and are exported. It also checks that, once built through Robolectric, each finishes at
 * once with RESULT_CANCELED.
 */
package tech.talvatec.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatCallbackTest {

    @Test
    public void callbackActivitiesOpenFromTheManifestAndClose() throws Exception {
        for (String name : new String[]{"WXEntryActivity", "WXPayEntryActivity"}) {
            Intent intent = new Intent().setClassName("com.dalnoren.kangxinyuan", "com.dalnoren.kangxinyuan.wxapi." + name);
            // Resolving through the package manager ties the test to the manifest entry; if the
            // entry is absent, resolveActivity returns null and this line throws.
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
            assertTrue(info.exported);
            // The class is loaded from the manifest's activityInfo.name, and setup() runs the
            // activity's lifecycle through onResume.
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }
}
