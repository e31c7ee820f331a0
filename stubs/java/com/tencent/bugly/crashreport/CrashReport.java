// Stand-in for Bugly's CrashReport (com.tencent.bugly): the served library connects to its own
// server as soon as it starts, which this machine has not and must not try; crashes go
// unreported.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
