/*
 * Holds the process-wide application object: onCreate sets up BLEManager, stores the instance for
 * the static getInstance, starts a background polling thread and, while isRecordToFile holds,
 * sends logcat output to log.txt in the files directory before starting crash reporting.
 * Temperature readings pass through addTemp into the temps list, and each one is then pushed,
 * converted to Celsius, to every registered OnTempChangeListener. A newly registered listener
 * first gets a Celsius copy of all stored readings through onInit. The polling thread shares the
 * public static isUnbound and isNofity flags with any other class that sets them.
 */
package com.evsavo.project.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evsavo.project.R;
import com.evsavo.project.app.entity.TempInfo;
import com.evsavo.project.utils.NotificationUtil;
import com.evsavo.project.utils.SPUtils;
import com.evsavo.project.utils.TemperatureUtils;
import com.zalvelio.sportwatch.ble.BLEManager;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainApplication extends Application {
    /**
     * Gates the logcat-to-file branch in onCreate; it starts true and nothing in this class
     * changes it.
     */
    private boolean isRecordToFile = true;
    /**
     * Loop condition of MyRunnable; only onTerminate clears it.
     */
    private static boolean isRun = true;
    public static boolean isUnbound = false;
    /**
     * Set to true once the unbound notification is posted, so the thread posts it only once;
     * nothing in this class sets it back to false.
     */
    public static boolean isNofity = false;
    /**
     * Assigned in onCreate, so getInstance and getVersionName see null before that runs.
     */
    private static MainApplication mInstance;
    public static MainApplication getInstance() {
        return mInstance;
    }
    /**
     * Readings are kept in the unit they arrived in; conversion to Celsius happens only on the way
     * out to listeners.
     */
    private List<TempInfo> temps = new ArrayList<>();
    private List<OnTempChangeListener> listeners = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        BLEManager.initApplication(this);
        mInstance = this;
        // Started only after mInstance is assigned, because MyRunnable calls getInstance() on its
        // first pass.
        new Thread(new MyRunnable()).start();
        if (isRecordToFile) {
            String filePath = getFilesDir() + "/log.txt";
            File file = new File(filePath);
            boolean fileExist = file.exists();
            System.out.println(" file.exists() =" + file.exists());
            if (!fileExist) {
                SPUtils.setEntryPreference(this, "create_log_time", System.currentTimeMillis());
            } else {
                // A missing key gives -1, so the age check below then deletes the file.
                long createLogTime = SPUtils.getLongPreference(this, "create_log_time", -1);
                // The log file is deleted once it is more than an hour old (1000 * 3600 ms), and the
                // new one's creation time recorded; when it is absent, the creation time is recorded
                // first so the next start can age it.
                if (System.currentTimeMillis() - createLogTime > 1000 * 3600) {
                    file.delete();
                    SPUtils.setEntryPreference(this, "create_log_time", System.currentTimeMillis());
                }
            }
            // The started logcat process writes to the file on its own and is not waited for; an
            // IOException is only printed.
            String cmd = "logcat -f " + filePath;
            try { Runtime.getRuntime().exec(cmd); } catch (IOException e) { e.printStackTrace(); }
        }
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    /**
     * A null listener is ignored. A listener that is already registered is not added twice, but it
     * still gets onInit again.
     */
    public void regOnTempChangeListener(OnTempChangeListener l) {
        if (l == null) {
            return;
        }

        if (!listeners.contains(l)) {
            listeners.add(l);
        }

        // Each reading passes through convertToCTemp, so the listener gets new objects, never the
        // stored ones, and null entries are dropped.
        List<TempInfo> tempsNew = new ArrayList<>();
        for (int i = 0; i < temps.size(); i++) {
            TempInfo tempC = convertToCTemp(temps.get(i));
            if (tempC != null) {
                tempsNew.add(tempC);
            }
        }
        l.onInit(tempsNew);
    }

    /**
     * Copies only the time. A unit of "C" keeps the value; any other unit, null included, is
     * treated as Fahrenheit, so the original value goes to Ftemp and temp gets the converted
     * value.
     */
    private TempInfo convertToCTemp(TempInfo temp) {
        if (temp == null) {
            return null;
        }

        TempInfo tempC = new TempInfo();
        tempC.setTime(temp.getTime());
        tempC.setUnit("C");

        if ("C".equals(temp.getUnit())) {
            tempC.setTemp(temp.getTemp());
        } else {
            tempC.setFtemp(temp.getFtemp());
            tempC.setTemp(TemperatureUtils.fahrenheitToCentigrade(temp.getTemp()));
        }

        return tempC;
    }

    private static class MyRunnable implements Runnable{

        @Override
        public void run() {
            while(isRun){
                try {
                    // Checked every 3 seconds; an InterruptedException is only printed and the
                    // loop goes on.
                    if (isBackground(getInstance()) && isUnbound && !isNofity) {
                        isNofity = true;
                        NotificationUtil.shwoNotify(getInstance(), "", getInstance().getString(R.string.pair_unconnect_text), 1);
                    }

                    Thread.sleep(3*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void removeOnTempChangeListener(OnTempChangeListener l) {
        if (listeners.contains(l)) {
            listeners.remove(l);
        }
    }

    /**
     * A null reading is still stored, and getLastTemp can return it, but no listener hears of it
     * because convertToCTemp returns null.
     */
    public void addTemp(TempInfo tempinfo) {
        temps.add(tempinfo);

        TempInfo tempC = convertToCTemp(tempinfo);
        if (tempC != null) {
            for (OnTempChangeListener l : listeners) {
                l.onNewTemp(tempC);
            }
        }
    }

    /**
     * Listeners are not told about the clear.
     */
    public void clearTemps() {
        if (temps != null) {
            temps.clear();
        }
    }

    /**
     * Returns the stored reading in its original unit, not the Celsius copy.
     */
    public TempInfo getLastTemp() {
        if (temps != null && !temps.isEmpty()) {
            return temps.get(temps.size() - 1);
        }

        return null;
    }

    public interface OnTempChangeListener {
        public void onInit(List<TempInfo> temps);
        public void onNewTemp(TempInfo temp);
    }

    /**
     * Looks for the process named after the package; any importance other than
     * IMPORTANCE_FOREGROUND counts as background, and no match counts as foreground.
     */
    private static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        isRun = false;
    }

    /**
     * Needs mInstance set. For versionName "1.2" it returns "V1.2"; if the package lookup fails,
     * name stays null and the result is "Vnull".
     */
    public static String getVersionName() {
        String name = null;
        PackageManager pm = mInstance.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(mInstance.getPackageName(), 0);
            name = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "V" + name;
    }
}
