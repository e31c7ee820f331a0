/*
 * Holds the action strings for setting-change broadcasts and a static helper that sends them. The
 * receiver's onReceive body is empty.
 */
package com.evsavo.project.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetChangeBroadCast extends BroadcastReceiver {

    public SetChangeBroadCast() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static final String ACTION_TEMP_CHANGE = "com.evsavo.project.TEMP_CHANGE";
    public static final String ACTION_TASK_DONE = "ACTION_TASK_DONE";

    public static final String ACTION_RECORD_CHANGE = "com.evsavo.project.RECORD_CHANGE";

    public static final String ACTION_TIME_CHANGE = "com.evsavo.project.TIME_CHANGE";
    public static final String ACTION_TEMP_UNIT_CHANGE = "com.evsavo.project.UNIT_CHANGE";

    /**
     * The "UNIT" extra is added only for a positive unit, so with 0 or less it is absent.
     * "isRecordFinish" is always added.
     */
    public static void sendSetBroadcast(Context context, String action, int unit, boolean isRecordFinish) {
        Intent intent = new Intent();
        intent.setAction(action);
        if(unit > 0) {
            intent.putExtra("UNIT",unit);
        }
        intent.putExtra("isRecordFinish",isRecordFinish);
        context.sendBroadcast(intent);
    }

}
