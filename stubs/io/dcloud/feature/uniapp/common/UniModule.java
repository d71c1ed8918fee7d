package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the uni-app runtime's module base (DCloud's SDK, not served). The host sets
 * mUniSDKInstance and mWXSDKInstance to one instance whose context is its Activity, and passes
 * the Activity's results and lifecycle on to the hooks below.
 */
public class UniModule {

    public static class Instance {
        private final Context context;

        public Instance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }

    public Instance mUniSDKInstance;
    public Instance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}
