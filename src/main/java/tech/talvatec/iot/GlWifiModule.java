/*
 * A uni-app JS module that reads the current Wi-Fi name and BSSID, opens the location or app
 * settings pages, and puts devices onto Wi-Fi by AirKiss or ESP-Touch. Every reply is a JSON
 * object with a numeric code and a result text; code 1 replies add data such as ssid, bssid, is5G
 * or ip. The shared callback field is overwritten by getWiFiName, the settings-page calls and
 * AirKiss, and the later permission and activity results reply through it. AirKiss runs a UDP
 * sender and a UDP receiver on two threads that coordinate through the isStart, isCancel and
 * isDone flags. ESP-Touch runs in an AsyncTask that holds its own callback.
 */
package tech.talvatec.iot;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import tech.talvatec.iot.esptouch.EsptouchTask;
import tech.talvatec.iot.esptouch.IEsptouchResult;
import tech.talvatec.iot.esptouch.IEsptouchTask;
import tech.talvatec.iot.esptouch.util.ByteUtil;
import tech.talvatec.iot.esptouch.util.TouchNetUtil;

public class GlWifiModule extends UniModule {

    /**
     * Keys read from the JS config; ssid and pwd are required by both modes, while bssid and
     * broadcast are required only by ESP-Touch.
     */
    public static final String KEY_SSID = "ssid";
    public static final String KEY_PWD = "pwd";
    public static final String KEY_BSSID = "bssid";
    public static final String KEY_BROADCAST = "broadcast";

    /**
     * The permission request uses code 1000, which onRequestPermissionsResult matches to resume
     * the Wi-Fi lookup.
     */
    private static final String[] REQUESTED_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Holds the callback of the latest getWiFiName, settings-page or AirKiss call, so a newer call
     * redirects where a pending result of an earlier one is delivered.
     */
    private UniJSCallback callback;
    /**
     * Assigned in getWifiInfo and read again by getSSIDByNetworkId for the list of configured
     * networks.
     */
    private WifiManager mWifiManager;

    @UniJSMethod(uiThread = false)
    public void getWiFiName(UniJSCallback callback) {
        // Returns without invoking the callback when no Activity hosts the module, because the
        // permission request and the settings pages both need one.
        if (mUniSDKInstance==null || !(mUniSDKInstance.getContext() instanceof Activity)) return;

        this.callback = callback;

        // When the permission is missing, checkPermission(true) shows the system dialog and
        // returns false; the lookup then resumes in onRequestPermissionsResult.
        if (checkPermission(true)) {
            getWifiInfo(checkLocation());
        }
    }

    //跳转位置信息设置页面
    @UniJSMethod(uiThread = true)
    public void goLocationSettingPage(UniJSCallback callback) {
        if (mUniSDKInstance==null || !(mUniSDKInstance.getContext() instanceof Activity)) return;

        this.callback = callback;

        // Code 1000 makes onActivityResult re-check location on return and reply 1 if it is on, or
        // 2 if it is still off.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent, 1000);
    }

    //跳转应用页面
    @UniJSMethod(uiThread = true)
    public void goAppSettingPage(UniJSCallback callback) {
        if (mUniSDKInstance==null || !(mUniSDKInstance.getContext() instanceof Activity)) return;

        this.callback = callback;

        Activity activity = (Activity) mUniSDKInstance.getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        // A package:<name> URI opens this app's own details page; on return, code 2000 makes
        // onActivityResult re-check the permission without prompting again.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, 2000);
    }

    //检查定位权限
    private boolean checkPermission(boolean isRequest) {
        // Before Android 6, permissions are granted at install time, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        int permissionResult = mUniSDKInstance.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (isRequest) {
                // The request is asynchronous; the outcome arrives later in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions((Activity)mUniSDKInstance.getContext(), REQUESTED_PERMISSIONS, 1000);
            }
            return false;
        }
        return true;
    }

    //获取权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The location settings page also uses code 1000, but its result arrives through
        // onActivityResult, not here.
        if (requestCode==1000) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial
            // and yields code 8.
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                getWifiInfo(checkLocation());
            } else {
                JSONObject result = new JSONObject();
                result.put("code", 8);
                result.put("result", "需要获取定位权限才能获取WiFi信息");
                callback.invoke(result);
            }
        }
    }

    //位置设置页面返回
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For any other request code, the result object stays unused and no callback is invoked;
        // super runs in every case.
        JSONObject result = new JSONObject();

        if (requestCode==1000) {
            if (checkLocation()) {
                result.put("code", 1);
                result.put("result", "“位置信息”已打开");
            } else {
                result.put("code", 2);
                result.put("result", "“位置信息”暂未打开");
            }
            callback.invoke(result);
        }
        else if (requestCode==2000) {
            if (checkPermission(false)) {
                result.put("code", 1);
                result.put("result", "定位权限已获取");
            } else {
                result.put("code", 2);
                result.put("result", "定位权限暂未获取");
            }
            callback.invoke(result);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //检查位置信息服务
    private boolean checkLocation() {
        // From API 28, location is on when the GPS or the network provider is enabled. Older
        // versions always count as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Context context = mUniSDKInstance.getContext().getApplicationContext();
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);//是否打开GPS
            boolean isWifiLocation = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);//是否打开网络定位
            // Either provider is enough, e.g. GPS off with network location on returns true.
            return isGps || isWifiLocation;
        }
        else {
            return true;
        }
    }

    //获取wifi信息
    private void getWifiInfo(boolean isLocation) {
        // The SSID source falls back in order: the WifiManager connection, then the active
        // network's extra info, then the configured network that matches the current network id.
        mWifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

        NetworkInfo networkInfo;
        String ssid = null;
        // NetUtils.isWifiConnected requires a valid network id and an SSID other than "<unknown
        // ssid>"; getSsidString strips one pair of surrounding quotes.
        if (NetUtils.isWifiConnected(mWifiManager)) {
            ssid = NetUtils.getSsidString(wifiInfo);
        } else {
            // Reached when WifiManager gives no usable connection; no active network, or an active
            // network that is not Wi-Fi, ends with code 7.
            networkInfo = getNetworkInfo(mWXSDKInstance.getContext());
            if (networkInfo == null || !networkInfo.isConnected()) {
                callback(7, null, "当前网络不是WiFi，请连接后重试", false, null);
                return;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // Unlike getSsidString, this removes every double quote in the extra info, not
                // just a surrounding pair.
                ssid = networkInfo.getExtraInfo() != null ? networkInfo.getExtraInfo().replace("\"", "") : null;
                if (ssid == null || ssid.length() == 0) {
                    ssid = getSSIDByNetworkId(mWXSDKInstance.getContext());
                }
            } else {
                callback(7, null, "当前网络不是WiFi，请连接后重试", false, null);
                return;
            }
        }

        String message = null;
        // message stays null only for a non-empty SSID.
        if (ssid==null || ssid.length()==0) {
            message = "获取wifi名称失败";
        }

        // A null or empty ssid counts as failure.
        if (message==null) {
            // NetUtils.is5G is true for frequencies strictly between 4900 and 5900 MHz, e.g. 5180
            // gives true and 2437 gives false.
            callback(1, ssid, "success", NetUtils.is5G(wifiInfo.getFrequency()), wifiInfo.getBSSID());
        } else {
            // If checkLocation was false, the reply is code 9 with a prompt to turn on location;
            // otherwise it is code 2 with the generic failure text.
            callback(isLocation ? 2 : 9, ssid, isLocation ? message : "请打开“位置信息”以获取Wi-Fi信息", false, null);
        }
    }

    /**
     * Only code 1 adds ssid, bssid and is5G; every other code sends just the code and the result
     * text.
     */
    private void callback(int code, String ssid, String msg, boolean is5G, String bssid) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("result", msg);
        if (code==1) {
            result.put("ssid", ssid);
            result.put("bssid", bssid);
            result.put("is5G", is5G);
        }
        this.callback.invoke(result);
    }

    /**
     * Returns null when the connectivity service is unavailable or the lookup throws; the
     * exception is printed, not rethrown.
     */
    public NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo netInfo = null;
        try {
            //获得网络连接服务
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                netInfo = connManager.getActiveNetworkInfo();// 获取网络连接对象；
                return netInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netInfo;
    }

    /**
     * Returns the SSID of the configured network whose id matches the current connection, with
     * surrounding quotes stripped, or null when none matches.
     */
    private String getSSIDByNetworkId(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            int networkId = info.getNetworkId();
            for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
                if (config.networkId == networkId) {
                    return NetUtils.getSsidString(config.SSID);
                }
            }
        }
        return null;
    }

    @UniJSMethod(uiThread = false)
    public void startConfig(JSONObject config, UniJSCallback callback) {
        if (mUniSDKInstance==null || !(mWXSDKInstance.getContext() instanceof Activity)) return;

        // A missing type or type 1 selects AirKiss; any other value selects ESP-Touch.
        Integer type = config.getInteger("type");
        if (type==null || type==1) {
            //AirKiss
            airkiss(config, callback);
        }
        else {
            esptouch(config, callback);
        }

    }

    //AirKiss
    @UniJSMethod(uiThread = false)
    public void startAirkiss(JSONObject config, UniJSCallback callback) {
        // Skips the type switch in startConfig and always runs AirKiss.
        if (!(mWXSDKInstance.getContext() instanceof Activity)) return;
        airkiss(config, callback);
    }

    //AirKiss
    private boolean isCancel;
    /**
     * isCancel is set only by cancelConfig; isDone is set when the receiver finishes or either
     * side fails, and the sender checks both before each packet.
     */
    private boolean isDone;
    /**
     * Also closed by cancelConfig from another thread, which makes a blocked receive throw.
     */
    private DatagramSocket udpServerSocket;//用于接收设备回包的socket，绑定固定端口10000
    /**
     * Holds the two AirKiss threads so cancelConfig can wait for them to finish.
     */
    private ExecutorService threadPool;
    private void airkiss(JSONObject config, UniJSCallback callback) {
        String ssid = config.getString(KEY_SSID);
        String pwd = config.getString(KEY_PWD);

        // Missing ssid or pwd gets code 2 at once, before any shared state changes.
        if (ssid==null || pwd==null) {
            JSONObject obj = new JSONObject();
            obj.put("code", 2);
            obj.put("result", "缺少参数，请核查");
            callback.invoke(obj);
            return;
        }

        // A second call while AirKiss is running returns without ever invoking its callback.
        if (isStart) return;

        isStart = true;
        // The flags are reset before the threads start, so a leftover isDone or isCancel from the
        // previous run cannot stop the new sender immediately.
        isCancel = false;
        isDone = false;

        this.callback = callback;

        // Both threads share one encoder: the sender sends its encoded data and the receiver
        // matches its random char.
        final AirKissEncoder encoder = new AirKissEncoder(ssid, pwd);
        threadPool = Executors.newFixedThreadPool(2);//创建固定大小为2的线程池
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // The receiver thread delivers the final JSON and then clears isStart, which
                // allows a new run.
                callback.invoke(receivePackage(encoder));
                isStart = false;
            }
        });

        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                sendPackage(encoder);
            }
        });
        // shutdown accepts no further tasks but lets both submitted threads run to completion.
        threadPool.shutdown();
    }

    /**
     * Kept as a field so cancelConfig can close it from another thread.
     */
    private DatagramSocket sendSocket;
    private void sendPackage(AirKissEncoder encoder) {
        /**
         * 此socket只用作向设备发送udp广播包
         */

        byte[] buffer = new byte[1500];
        try{
            sendSocket = new DatagramSocket();
            sendSocket.setBroadcast(true);
            sendSocket.setSoTimeout(1000);

            // Each encoded value is used as a datagram length, so only the size of each packet
            // carries data.
            int[] encodedData = encoder.getEncodedData();

            // The encoded sequence repeats until stopped: values a, b, c are sent as a, b, c, a,
            // b, c and so on, 4 ms apart.
            while(true){
                for( int len : encodedData){
                    //如果在配网中，发现返回的设备信息已被确认正确，或者用户手动取消了配网，则不再发包
                    if(isDone||isCancel){
                        return;
                    }
                    DatagramPacket packet = new DatagramPacket(buffer, len, InetAddress.getByName(System.getProperty(TouchNetUtil.TARGET_PROPERTY, "255.255.255.255")), 10000);
                    sendSocket.send(packet);
                    Thread.sleep(4);
                }
            }
        }catch(Exception e){ isDone = true; }
        finally {
            if(sendSocket!=null){
                sendSocket.close();
                sendSocket.disconnect();

            }
        }
    }

    /**
     * Success needs three bytes equal to the encoder's random value. The count accumulates across
     * packets and scans only the received length of each.
     */
    private JSONObject receivePackage(AirKissEncoder encoder) {
        // Datagrams longer than 1024 bytes are truncated to this buffer.
        byte[] buffer = new byte[1024];
        char random = encoder.getRandomChar();
        int count = 0;
        int resultCode = 2;//1配网成功 2配网失败 3配网超时 4取消配网
        long startTime = System.currentTimeMillis();

        String bssid = null;//设备mac
        String ip = null;

        byte[] receiveUdp;
        try {
            // 确保绑定指定固定端口号

            //根据配网的逻辑，将这个socket复用。
            if(udpServerSocket==null){
                udpServerSocket = new DatagramSocket(null);
                udpServerSocket.setReuseAddress(true);
                udpServerSocket.bind(new InetSocketAddress(10000));
            }else{
                udpServerSocket = new DatagramSocket(10000);
            }

            // The 1.5 s timeout makes the loop recheck the flags and the deadline at least that
            // often when no packets arrive.
            udpServerSocket.setSoTimeout(1500);
            DatagramPacket packet = new DatagramPacket(buffer, 1024);

            while(true){
                if(isCancel){
                    resultCode = 4;
                    break;
                }
                if(isDone){
                    break;
                }
                // The deadline is 59 000 ms from when reception starts, checked only between
                // receives, so the actual timeout can reach about 60.5 s.
                if(System.currentTimeMillis()-startTime>59*1000){
                    //超时退出
                    resultCode = 3;
                    break;
                }
                try{
                    // Timeouts and errors from a closed socket fall into the empty catch below and
                    // return to the flag checks.
                    udpServerSocket.receive(packet);
                    receiveUdp = packet.getData();
                    // The count carries over between packets: a packet with two matching bytes
                    // followed by one with a single match reaches 3.
                    for( int i = 0; i < packet.getLength(); i++){
                        if(receiveUdp[i]==random){
                            count++;
                        }
                    }
                    //判断逻辑是识别同一的随机数的个数，达到3个则说明配网成功
                    if(count>=3){
                        resultCode = 1;

                        //解析bssid
                        bssid = NetUtils.parseBssid(receiveUdp,1,6);

                        //解析ip
                        ip = packet.getAddress().getHostAddress();
                        break;
                    }else{
                        continue;
                    }
                }catch(Exception e){
                }
            }

            //接收结束，修改此标志位，取消发包
            isDone = true;
        } catch (Exception e) {
            isDone = true;

        }finally {
            if(udpServerSocket!=null){
                udpServerSocket.close();
                udpServerSocket.disconnect();
            }
        }

        JSONObject result = new JSONObject();
        // Reports code 4 whenever cancellation was requested, whichever way the loop ended.
        result.put("code", isCancel ? 4 : resultCode);
        String message;
        if (resultCode==1) {
            message = "success";
        } else if (resultCode == 3) {
            message = "配网超时";
        } else {
            message = isCancel ? "用户取消" : "配网失败";
        }
        result.put("result", message);
        if (resultCode==1) {
            result.put("bssid", bssid);
            result.put("ip", ip);
        }

        return result;
    }

    /**
     * Used by the ESP-Touch path, which passes its own callback instead of the shared field.
     */
    private void callback(UniJSCallback callback, int code, String msg, String bssid, String ip) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("result", msg);
        if (code==1) {
            result.put("bssid", bssid);
            result.put("ip", ip);
        }
        callback.invoke(result);
    }

    //乐鑫
    @UniJSMethod(uiThread = false)
    public void startEsptouch(JSONObject config, UniJSCallback callback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) return;
        esptouch(config, callback);
    }

    private void esptouch(JSONObject config, UniJSCallback callback) {
        String ssid = config.getString(KEY_SSID);
        String pwd = config.getString(KEY_PWD);
        String bssid = config.getString(KEY_BSSID);
        // Only the low byte of broadcast is kept, and only the value 1 turns on broadcast packets,
        // e.g. 257 also turns it on.
        Integer broadcast = config.getInteger(KEY_BROADCAST);

        if (ssid==null || pwd==null || bssid==null || broadcast==null) {
            JSONObject obj = new JSONObject();
            obj.put("code", 2);
            obj.put("result", "缺少参数，请核查");
            callback.invoke(obj);
        } else {
            esptouch(ssid, pwd, bssid, broadcast, callback);
        }
    }

    private EsptouchAsyncTask mTask;

    /**
     * Builds the byte arrays in the order doInBackground reads them: ssid, bssid, password, result
     * count, broadcast flag.
     */
    private void esptouch(String ssid, String pwd, String bssid, Integer broadcast, UniJSCallback callback) {
        byte[] ssidBytes = ByteUtil.getBytesByString(ssid);
        byte[] passwordBytes = pwd == null ? null : ByteUtil.getBytesByString(pwd);
        byte[] bssidBytes = TouchNetUtil.parseBssid2bytes(bssid);
        // The count "1" asks EsptouchTask for a single device result.
        byte[] taskResultCountBytes = "1".getBytes();
        byte[] broadcastBytes = new byte[]{broadcast.byteValue()};
        // Any running task is cancelled first; if its inner task has already started, its own
        // callback gets code 4.
        if (mTask != null) mTask.cancelEsptouch();
        mTask = new EsptouchAsyncTask(callback, mWXSDKInstance.getContext());
        mTask.execute(ssidBytes, bssidBytes, passwordBytes, taskResultCountBytes, broadcastBytes);
    }

    @UniJSMethod(uiThread = false)
    public void cancel(UniJSCallback callback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) return;

        // Stops whichever modes are running and then replies code 1, even if nothing was running.
        if (isStart) cancelConfig();
        if (mTask!=null) {
            mTask.cancelEsptouch();
            mTask = null;
        }

        JSONObject obj = new JSONObject();
        obj.put("code", 1);
        obj.put("result", "success");
        callback.invoke(obj);
    }

    /**
     * Runs one EsptouchTask off the UI thread and reports only its first result through its own JS
     * callback.
     */
    private class EsptouchAsyncTask extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {

        /**
         * Held while doInBackground unpacks the params and builds the inner task.
         */
        private final Object mLock = new Object();
        private UniJSCallback jsCallback;
        private Context context;
        private IEsptouchTask mEsptouchTask;

        EsptouchAsyncTask(UniJSCallback callback, Context context) {
            this.jsCallback = callback;
            this.context = context;
        }

        void cancelEsptouch() {
            // After cancel(true), AsyncTask skips onPostExecute, so the code 4 below is the only
            // reply; it is sent only if the inner task already exists.
            cancel(true);
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
                if (jsCallback != null) callback(jsCallback, 4, "取消配网", null, null);
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {
            int taskResultCount;
            synchronized (mLock) {
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] taskResultCountBytes = params[3];
                byte[] broadcastBytes = params[4];
                String taskResultCountStr = new String(taskResultCountBytes);
                // An empty count string maps to -1; otherwise it is parsed, e.g. "1" gives 1.
                taskResultCount = taskResultCountStr.length() ==0 ? -1 : Integer.parseInt(taskResultCountStr);
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, context);
                // Broadcast mode is on only when the flag byte is exactly 1.
                mEsptouchTask.setPackageBroadcast(broadcastBytes[0]==1);
            }
            // Blocks this background thread until the inner task returns its results.
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onProgressUpdate(IEsptouchResult... values) {

        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            // A null list means failure with code 2; otherwise only the first result decides the
            // reply.
            if (result == null) {
                callback(jsCallback, 2, "配网失败", null, null);
            } else {
                IEsptouchResult firstResult = result.get(0);

                if (firstResult.isCancelled()) {
                    callback(jsCallback, 4, "取消配网", null, null);
                } else if (!firstResult.isSuc()) {
                    callback(jsCallback, 2, "配网失败", null, null);
                } else {
                    // On success, the reply carries the device BSSID and IP taken from the first
                    // result.
                    callback(jsCallback, 1, "success", firstResult.getBssid(), firstResult.getInetAddress().getHostAddress());
                }
            }
        }
    }

    /**
     * True from an AirKiss start until the receiver thread finishes or cancelConfig runs; it
     * blocks overlapping runs and tells cancel whether AirKiss is active.
     */
    private boolean isStart;

    private void cancelConfig() {
        isStart = false;
        // The flags are set before the sockets close, so threads woken by the close see the
        // cancellation on their next check.
        isCancel = true;

        // Closing the sockets makes a blocked send or receive throw, so the threads stop without
        // waiting for their timeouts.
        if(sendSocket!=null) {
            sendSocket.close();
            sendSocket.disconnect();
        }

        if(udpServerSocket!=null) {
            udpServerSocket.close();
            udpServerSocket.disconnect();
        }
        // Blocks the calling thread for up to 2 seconds while both AirKiss threads finish; an
        // interrupt ends the wait early with no error.
        try { threadPool.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException e) { }
    }

    @Override
    public void onActivityDestroy() {
        // Activity teardown stops any AirKiss run and ESP-Touch task so their threads and sockets
        // do not outlive the page.
        if (isStart) cancelConfig();
        if (mTask!=null) mTask.cancelEsptouch();
    }
}
