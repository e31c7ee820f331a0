// Stand-in for AMap location (com.amap.api.location), not served here: the outcome of a fix.
package com.amap.api.location;

public class AMapLocException {

    public static final int SUCCESS = 0;
    /** No address found for the fix, or the location could not be asked for. */
    public static final int ERROR_NO_ADDRESS = 1;

    private final int mErrorCode;

    public AMapLocException(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
