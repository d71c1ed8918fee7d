/*
 * Tests the module's Wi-Fi name and settings-page methods under Robolectric through UniAppHost.
 * The host fakes the phone's network, location providers and permission, and answers any page the
 * module opens; each test checks the code that comes back.
 */
package tech.talvatec.iot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlWifiModuleTest {

    /**
     * Returns the first callback of a method called without an argument, with no cancel or
     * destroy, waiting at most 10 s.
     */
    private static JSONObject answer(UniAppHost host, String js) throws Exception {
        return (JSONObject) host.call(js, null, -1, -1, 10).get(0);
    }

    /**
     * Builds a fresh host for each case, so no phone, location or permission state leaks between
     * cases.
     */
    private static int wifiNameCode(String ssid, boolean onWifi, String location, String permission) throws Exception {
        UniAppHost host = new UniAppHost();
        host.phone(ssid, "aa:bb:cc:dd:ee:ff", 2412, "127.0.0.1", onWifi);
        host.location(location);
        host.permission(permission);
        return answer(host, "getWiFiName").getIntValue("code");
    }

    @Test
    public void getWiFiNameAnswersTheConnectedNetwork() throws Exception {
        UniAppHost host = new UniAppHost();
        // 5180 MHz is a 5 GHz channel, so is5G must be true.
        host.phone("Home", "aa:bb:cc:dd:ee:ff", 5180, "127.0.0.1", true);
        JSONObject answer = answer(host, "getWiFiName");
        assertEquals(1, answer.getIntValue("code"));
        assertEquals("Home", answer.getString("ssid"));
        assertEquals("aa:bb:cc:dd:ee:ff", answer.getString("bssid"));
        assertEquals(true, answer.getBoolean("is5G"));
    }

    @Test
    public void getWiFiNameFailsWithoutAName() throws Exception {
        // Off Wi-Fi gives 7 and location off gives 9; GPS-only location and an empty name both
        // give 2.
        assertEquals(7, wifiNameCode(null, false, "on", "granted"));
        assertEquals(9, wifiNameCode(null, true, "off", "granted"));
        assertEquals(2, wifiNameCode(null, true, "gps", "granted"));
        assertEquals(2, wifiNameCode("", true, "on", "granted"));
    }

    @Test
    public void getWiFiNameGoesOnAfterThePermissionRequest() throws Exception {
        // With the permission missing, the host answers the request: deny ends in 8, while grant
        // lets the name be read.
        assertEquals(8, wifiNameCode("Home", true, "on", "deny"));
        assertEquals(1, wifiNameCode("Home", true, "on", "grant"));
    }

    @Test
    public void locationSettingPageReportsLocationOnReturn() throws Exception {
        UniAppHost host = new UniAppHost();
        host.location("gps");
        // With GPS on, the page opens and code 1 comes back; once location is off, the same call
        // gives 2.
        assertEquals(1, answer(host, "goLocationSettingPage").getIntValue("code"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        host.location("off");
        assertEquals(2, answer(host, "goLocationSettingPage").getIntValue("code"));
    }

    @Test
    public void appSettingPageReportsThePermissionOnReturn() throws Exception {
        UniAppHost host = new UniAppHost();
        assertEquals(1, answer(host, "goAppSettingPage").getIntValue("code"));
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The page opened is the app's own details page, addressed by its package.
        assertEquals("package:com.dalnoren.kangxinyuan", started.getDataString());
        host.permission("deny");
        assertEquals(2, answer(host, "goAppSettingPage").getIntValue("code"));
    }
}
