// Stand-in for AMap location (com.amap.api.location), not served here: an Android location
// listener that also hears the located fix with its address.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
