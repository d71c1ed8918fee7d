package androidx.core.app;

import android.app.Activity;

/** Replacement for androidx.core's ActivityCompat (not served): the one call the module makes. */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
