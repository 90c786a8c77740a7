// Stand-in for AppsFlyer (not served): the attribution service. init keeps the dev key and the conversion
// listener; logEvent writes the in-app event to the log; start delivers, on the main looper, the conversion
// data the run gave through setConversionData (as the attribution service would) or a failure when none
// was given. The AppsFlyer id is made once for this install and kept in the app's preferences.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener listener;
    private Map<String, Object> conversionData;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        return this;
    }

    public synchronized void start(Context context) {
        if (devKey == null || devKey.isEmpty()) {
            Log.w("AppsFlyerLib", "start without a dev key: call init first");
            return;
        }
        AppsFlyerConversionListener l = listener;
        Map<String, Object> data = conversionData == null ? null : new HashMap<>(conversionData);
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (data != null) l.onConversionDataSuccess(data);
            else l.onConversionDataFail("no attribution data for this install");
        });
    }

    public void logEvent(Context context, String name, Map<String, Object> values) {
        // Only writes to the log, while AppsFlyer sends the event to its servers.
        Log.i("AppsFlyerLib", "event " + name + " " + values + " from " + getAppsFlyerUID(context));
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        synchronized (this) {
            String uid = prefs.getString("uid", null);
            if (uid == null) {
                uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
                prefs.edit().putString("uid", uid).apply();
            }
            return uid;
        }
    }

    /** Steering: the attribution data the next start delivers; null for an install without any. */
    public synchronized void setConversionData(Map<String, Object> data) {
        conversionData = data == null ? null : new HashMap<>(data);
    }
}
