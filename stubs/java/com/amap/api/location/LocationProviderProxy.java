// Stand-in for AMap location (com.amap.api.location), not served here: the provider names.
package com.amap.api.location;

public class LocationProviderProxy {

    /** Network location: handed on to Android's network provider. */
    public static final String AMapNetwork = "lbs";
}
