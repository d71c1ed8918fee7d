package tech.talvatec.iot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The uni-app host's part, one short example under Robolectric: it creates the module that
 * dcloud_uniplugins.json registers, hands it an instance whose context is an Activity, calls one
 * of its @UniJSMethods and prints each callback's JSON on its own line. See the README for the
 * system properties it takes.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    /** The Activity the app runs in: its results and its end go on to the module. */
    public static class HostActivity extends Activity {
        UniModule module;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            module.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            module.onActivityDestroy();
        }
    }

    final ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
    final HostActivity activity = controller.get();
    final UniModule module;
    /** The location permission: granted, or missing and then granted (grant) or denied (deny) when asked. */
    String permission;

    public UniAppHost() throws Exception {
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            JSONArray plugins = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins");
            module = (UniModule) Class.forName(plugins.getJSONObject(0).getString("class"))
                    .getDeclaredConstructor().newInstance();
        }
        module.mUniSDKInstance = new UniModule.Instance(activity);
        module.mWXSDKInstance = module.mUniSDKInstance;
        activity.module = module;
        location("on");
        permission("granted");
    }

    @Test
    public void run() throws Exception {
        phone(System.getProperty("ssid"), System.getProperty("bssid", "aa:bb:cc:dd:ee:ff"),
                Integer.getInteger("freq", 2412), System.getProperty("ip", "127.0.0.1"),
                !"none".equals(System.getProperty("network")));
        location(System.getProperty("location", "on"));
        permission(System.getProperty("permission", "granted"));
        call(System.getProperty("js"), System.getProperty("arg"), Double.parseDouble(System.getProperty("cancel", "-1")),
                Double.parseDouble(System.getProperty("destroy", "-1")), Double.parseDouble(System.getProperty("wait", "70")));
    }

    /**
     * The phone's Wi-Fi: a saved network named ssid that WifiInfo and the network's extras name
     * too (an empty name reads as unknown in WifiInfo, as on Android); ssid null means no name can
     * be read; onWifi false means the active network is not Wi-Fi at all.
     */
    void phone(String ssid, String bssid, int frequency, String ip, boolean onWifi) throws Exception {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(-1);
        if (ssid != null) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            shadowOf(info).setNetworkId(wifiManager.addNetwork(config));
            shadowOf(info).setSSID(ssid);
            shadowOf(network).setExtraInfo(config.SSID);
        }
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifiManager).setConnectionInfo(info);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(onWifi ? network : null);
    }

    /** on: GPS and network location; gps: GPS alone; off: neither. */
    void location(String mode) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, !"off".equals(mode));
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, "on".equals(mode));
    }

    void permission(String mode) {
        permission = mode;
        if ("granted".equals(mode)) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Calls the @UniJSMethod named js with arg (a JSON object, or null for a method without one)
     * and idles the main looper until its callback came or limit seconds passed, answering
     * permission requests and returning from pages the module started on the way. cancelAfter and
     * destroyAfter (seconds, negative for never) call cancel and destroy the Activity.
     * Returns every callback's JSON, cancel's included.
     */
    List<Object> call(String js, String arg, double cancelAfter, double destroyAfter, double limit) throws Exception {
        List<Object> answers = new CopyOnWriteArrayList<>();
        List<Object> own = new CopyOnWriteArrayList<>();
        invoke(js, arg, data -> {
            own.add(data);
            print(answers, data);
        });
        long start = System.currentTimeMillis();
        while (own.isEmpty() && System.currentTimeMillis() - start < limit * 1000) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                System.out.println("started: " + started.intent.getAction() + " " + started.intent.getData());
                Intent answer = new Intent();
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                    permission("grant".equals(permission) ? "granted" : permission);
                    String[] names = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    int[] results = new int[names.length];
                    Arrays.fill(results, "granted".equals(permission) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                }
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, answer);
            }
            double seconds = (System.currentTimeMillis() - start) / 1000.0;
            if (cancelAfter >= 0 && seconds >= cancelAfter) {
                cancelAfter = -1;
                invoke("cancel", null, data -> print(answers, data));
            }
            if (destroyAfter >= 0 && seconds >= destroyAfter) {
                destroyAfter = -1;
                controller.pause().stop().destroy();
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    private void invoke(String js, String arg, UniJSCallback callback) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(js) && method.isAnnotationPresent(UniJSMethod.class)) {
                if (method.getParameterCount() == 2) {
                    method.invoke(module, JSON.parseObject(arg), callback);
                } else {
                    method.invoke(module, callback);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no @UniJSMethod " + js);
    }

    private static void print(List<Object> answers, Object data) {
        answers.add(data);
        System.out.println(JSON.toJSONString(data));
    }
}
