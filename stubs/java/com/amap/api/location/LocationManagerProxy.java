// Stand-in for AMap location (com.amap.api.location), not served here: hands on to Android's
// LocationManager (network provider) and looks up the address with Android's Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Map<AMapLocationListener, LocationListener> mListeners = new HashMap<>();

    private LocationManagerProxy(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /** Fixes and their addresses arrive on the calling thread's looper (the main one if it has none). */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        String androidProvider = LocationProviderProxy.AMapNetwork.equals(provider)
                ? LocationManager.NETWORK_PROVIDER : provider;
        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(locate(location));
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
                listener.onStatusChanged(p, status, extras);
            }

            @Override
            public void onProviderEnabled(String p) {
                listener.onProviderEnabled(p);
            }

            @Override
            public void onProviderDisabled(String p) {
                listener.onProviderDisabled(p);
            }
        };
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        try {
            mLocationManager.requestLocationUpdates(androidProvider, minTime, minDistance, forward, looper);
            mListeners.put(listener, forward);
        } catch (RuntimeException e) {
            // No permission or no such provider: reported as a failed fix.
            listener.onLocationChanged(new AMapLocation(new Location(androidProvider), null,
                    AMapLocException.ERROR_NO_ADDRESS));
        }
    }

    private AMapLocation locate(Location location) {
        try {
            List<Address> found = new Geocoder(mContext)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                Address a = found.get(0);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                    text.append(i > 0 ? ", " : "").append(a.getAddressLine(i));
                }
                if (text.length() > 0) {
                    return new AMapLocation(location, text.toString(), AMapLocException.SUCCESS);
                }
            }
        } catch (Exception e) {
            // falls through to the failed fix
        }
        return new AMapLocation(location, null, AMapLocException.ERROR_NO_ADDRESS);
    }

    /** Only the network provider is used, so there is no GPS to switch. */
    public void setGpsEnable(boolean enable) {
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = mListeners.remove(listener);
        if (forward != null) {
            mLocationManager.removeUpdates(forward);
        }
    }

    public void destory() {
        for (LocationListener forward : mListeners.values()) {
            mLocationManager.removeUpdates(forward);
        }
        mListeners.clear();
    }
}
