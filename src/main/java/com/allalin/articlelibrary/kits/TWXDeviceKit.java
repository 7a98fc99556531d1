package com.allalin.articlelibrary.kits;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class TWXDeviceKit {
    /**
     * A random id made on first use and kept, so the server sees the same device each time.
     */
    public static synchronized String getUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("twx_device", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static String twxDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
