// Stand-in for AMap location (com.amap.api.location), not served here: an Android fix with the
// address Android's Geocoder gave for it.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private final String mAddress;
    private final AMapLocException mException;

    public AMapLocation(Location location, String address, int errorCode) {
        super(location);
        mAddress = address;
        mException = new AMapLocException(errorCode);
    }

    public String getAddress() {
        return mAddress;
    }

    public AMapLocException getAMapException() {
        return mException;
    }
}
