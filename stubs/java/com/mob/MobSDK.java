// Stand-in for MobSDK (com.mob), the start of the ShareSDK service that can't be had here: the
// stand-in platforms need no set-up, so this only takes the call.
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context context) {
    }
}
