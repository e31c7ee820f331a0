/*
 * Checks whether the GPS location provider is on and, when it is off, opens a system settings
 * screen where the user can turn it on.
 */
package com.evsavo.project.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * 工具类,判断GPS是否打开
 */
public class GPSUtil {
    //检测GPS是否打开  
    public static boolean isGpsLocationTurnOn(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void showGpsSetting(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // The new-task flag lets a non-Activity context start the settings screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If no screen handles the location-source action, the same intent falls back to
                // the general settings screen. A second failure is swallowed and nothing opens.
                intent.setAction(Settings.ACTION_SETTINGS);
                try {
                    context.startActivity(intent);
                } catch (Exception e1) {

                }
            }
        }
    }
}
