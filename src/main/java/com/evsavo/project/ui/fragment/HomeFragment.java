/*
 * Drives the home screen of a Bluetooth thermometer app. It shows the live inner and outer probe
 * readings, runs one of three tasks (a profile target, a temperature target or a countdown timer),
 * and pushes alarm and unit settings to the connected device. Readings arrive through BLEManager
 * listeners or the shared request callback and update currTempInt. reflashView then redraws the
 * page for the current MenuType and checks whether a running task reached its target, which opens
 * TaskCompletedActivity. Three holder objects keep each task's state and tick once per second on
 * Timer threads, posting to mHandler so view changes happen on the main looper. Broadcasts reload
 * settings from RunningPool, and connection events switch the layout between device kinds and
 * restart auto connect to the bound MAC.
 */
package com.evsavo.project.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.evsavo.project.R;
import com.evsavo.project.app.MainApplication;
import com.evsavo.project.app.entity.TempInfo;
import com.evsavo.project.bean.RecordEntry;
import com.evsavo.project.bean.RecordInfo;
import com.evsavo.project.ui.DevicesActivity;
import com.evsavo.project.ui.ItemActivity;
import com.evsavo.project.ui.MainActivity;
import com.evsavo.project.ui.TaskCompletedActivity;
import com.evsavo.project.ui.view.GradientTextView;
import com.evsavo.project.ui.view.MyProgressView;
import com.evsavo.project.utils.GPSUtil;
import com.evsavo.project.utils.RunningPool;
import com.evsavo.project.utils.SPUtils;
import com.evsavo.project.utils.TemperatureUtils;
import com.evsavo.project.utils.ViewUtils;
import com.zalvelio.sportwatch.ble.BLEManager;
import com.zalvelio.sportwatch.ble.BluetoothLERequest;
import com.zalvelio.sportwatch.ble.action.entity.TempHolder;
import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.callback.OnBytesCallback;
import com.zalvelio.sportwatch.ble.callback.OnTemperatureListener;
import com.zalvelio.sportwatch.ble.outercallback.OnDeviceConnectListener;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends BaseFragment implements OnClickListener {
    /**
     * Marks "no reading" in currTempInt and is also what getCurrAlertValue returns before
     * tempHolder exists; performDeviceStart sends no start command when it gets this value.
     */
    private static final int TEMP_DEFAULT = -999;

    /**
     * Starts null so that the first switchMenuLayout(MenuType.Record) call in initView passes its
     * equality guard and draws the page; reflashView and reflashCountTimeView switch on it, so
     * they may only run after that call.
     */
    private MenuType mMenuType = null;

    private TextView mBattaryText;

    private LinearLayout mLayBattary;

    private TextView mRecordText;

    private TextView currTemp;

    private TextView currTempTitle;
    private LinearLayout layOut;
    private TextView tv_Out;

    private TextView currTempOut;

    private TextView currUnit;

    private TextView currUnitOut;

    private TextView mParamsText;

    private Button mStartBtn;

    private View mProgress;

    private MyProgressView mProgressView;

    private TextView main_cur_time;

    private PopupWindow mMenuPop;

    private View mMenuPopAuchor;

    private TextView mMenuText;

    /**
     * Fires every second after a 5 s delay and blanks the readout once no reading has arrived for
     * over 30 s; it is created once in initView and cancelled in onDestroy.
     */
    private Timer temperatureTimer;
    /**
     * One-shot 5 s timer armed on disconnect; it resets the readout unless a reading arrives first
     * and stopConnectTimer cancels it.
     */
    private Timer unConnectTimer;
    /**
     * Latch for the GPS observer so that one auto connect is started each time the location
     * provider turns on; it is cleared when the provider goes off.
     */
    private boolean isCon = false;
    @Override
    protected int getLayoutId() {
        return R.layout.layout_home;
    }

    @Override
    protected boolean isActionBar() {
        return true;
    }

    /**
     * Time of the last accepted reading, set by the temperature listener and by callback and
     * compared by temperatureTimer; starting at construction time gives a device 30 s to report
     * before the readout is blanked.
     */
    private long lastTemperatureTime = System.currentTimeMillis();

    /**
     * Wires the whole page once: views, action bar, broadcast receiver, GPS observer, BLE
     * listeners, the three holders, the handler, the first Record page and the staleness timer.
     * The holders must exist before updateRecordDefaultSet and the other loaders fill them, and
     * mHandler must exist before any holder or timer posts to it.
     */
    @Override
    protected void initView(View content) {
        mBattaryText = content.findViewById(R.id.main_record_params_battary);
        mLayBattary = content.findViewById(R.id.lay_battary);

        mRecordText = content.findViewById(R.id.main_record_name_text);
        currTemp = content.findViewById(R.id.tv_curr_temp);
        currTempTitle = content.findViewById(R.id.tv_curr_temp_title);
        currTempOut = content.findViewById(R.id.tv_curr_temp_out);
        currUnit = content.findViewById(R.id.tv_curr_unit);
        currUnitOut = content.findViewById(R.id.tv_curr_unit_out);
        mParamsText = content.findViewById(R.id.main_record_params);
        mStartBtn = content.findViewById(R.id.main_start_time_btn);
        mProgress = content.findViewById(R.id.main_progress);
        mProgressView = content.findViewById(R.id.main_progress_view);

        main_cur_time = content.findViewById(R.id.main_cur_time);
        line_view = content.findViewById(R.id.line_vv);
        tv_Out = content.findViewById(R.id.tv_curr_temp_out_title);
        layOut = content.findViewById(R.id.lay_curr_temp_out);

        mProgress.setOnClickListener(this);
        mRecordText.setOnClickListener(this);
        mParamsText.setOnClickListener(this);
        mStartBtn.setOnClickListener(this);

        // The left icon and the right label form the action bar; the label is a GradientTextView
        // that animates while no writable channel exists and stops on connect.
        setActionBarLeftIcon(R.drawable.icon_actionbar_menu);
        gradientTextView = new GradientTextView(getActivity());
        gradientTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        gradientTextView.setGravity(Gravity.CENTER);
        gradientTextView.setTextColor(getResources().getColor(R.color.color_app_normal));
        gradientTextView.setText(R.string.pair_actionbar_text);
        setActionBarRight(gradientTextView);
        gradientTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DevicesActivity.class);
                startActivity(intent);
            }
        });
        // Toggles the menu of the hosting activity through a cast, so this fragment must be hosted
        // by MainActivity.
        setActionBarLeftOnChickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showOrHideMenu();
            }
        });

        // The middle title is the anchor view built by createMiddleLayout; the task menu drops
        // down below it.
        createMiddleLayout();
        setActionBarMiddle(mMenuPopAuchor);
        updateUnit();

        // Each of the four actions has its own branch in changeReceiver, which onDestroy
        // unregisters.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evsavo.project.RECORD_CHANGE");
        filter.addAction("com.evsavo.project.TEMP_CHANGE");
        filter.addAction("com.evsavo.project.UNIT_CHANGE");
        filter.addAction("com.evsavo.project.TIME_CHANGE");

        // 针对 Android 13+ 版本的适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 this overload lets the receiver declare its export state explicitly:
            // not exported, so only this app's own change broadcasts reach it. Older releases
            // only have the two-argument form.
            getActivity().registerReceiver(changeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(changeReceiver, filter);
        }

        // Queried by the observer below to read the current GPS provider state on each settings
        // change.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Watches the location-provider setting. When GPS turns on with isCon clear, it auto
        // connects once to the bound MAC; turning GPS off clears isCon so the next switch-on
        // connects again. Built with no Handler, so onChange runs on the thread that delivers the
        // change rather than the main looper, and it touches no views.
        mGpsMonitor = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                System.out.println("GPS是否开启？ " + enabled);
                if (enabled) {
                    System.out.println("是否自动连接？ " + isCon);
                    if (!isCon) {
                        isCon = true;
                        String mac = SPUtils.getBindedDevice(getActivity());
                        // An empty stored MAC means no bound device, so no connection starts,
                        // although isCon still latches.
                        if (!TextUtils.isEmpty(mac)) {
                            List<String> macs = new ArrayList<String>();
                            macs.add(mac);
                            System.out.println("lyq-lyq autoConnect 1");
                            BLEManager.getInstance().autoConnect(macs);
                        }
                    }
                } else {
                    isCon = false;
                }
            }

        };
        // 注册监听
        getActivity().getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, mGpsMonitor);

        // Registers the connection listener and, with a bound device, either starts auto connect
        // or shows the GPS dialog.
        initDeviceConnectListener();
        // recodeHolder and tempHolder count elapsed seconds upward; timerCountHolder counts up to
        // the length stored in its temp and then completes itself.
        recodeHolder = new StateHolder();
        tempHolder = new StateHolder();
        timerCountHolder = new TimeCountHolder();

        // Loads each holder's target from RunningPool; nothing is drawn yet because mMenuType is
        // still null, and switchMenuLayout then draws the Record page.
        updateRecordDefaultSet();
        updateTempDefaultSet();
        updateTimerCountDefaultSet();
        switchMenuLayout(MenuType.Record);
        // Timer threads post here so that view work runs on the main looper; isDestory drops any
        // message arriving after onDestroy. Code 0 redraws the time label, 1 the whole page, 2
        // resets the readout and 3 blanks it without clearing currTempInt.
        mHandler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (isDestory) {
                    return;
                }
                switch (msg.what) {
                    case MESSAGE_UPDATE_VIEW_TIME:
                        reflashCountTimeView();
                        break;
                    case MESSAGE_UPDATE_VIEW:
                        reflashView();
                        break;
                    case MESSAGE_UPDATE_VIEW_TIME_UNCONNECT:
                        resetCurrTemp();
                        break;
                    case MESSAGE_UPDATE_VIEW_TIME_UNCONNECT_UI:
                        changeTempAndUnitNoConnect();
                        break;
                }
            }
        };
        // With no writable channel at startup, the pair label starts animating.
        if (!BLEManager.getInstance().isChannelWriteEnable()) {
            if (gradientTextView != null) {
                gradientTextView.start();
            }
        }
        // For each device reading, the listener refreshes the staleness clock, cancels the pending
        // disconnect reset, marks the device unit as set and passes the inner and outer values to
        // changeTempAndUnitWithSingleX.
        BLEManager.getInstance().addTemperatureListener(new OnTemperatureListener() {
            @Override
            public void onRusult(int intVal, int intValBackup) {
                lastTemperatureTime = System.currentTimeMillis();
                stopConnectTimer();
                isSetDeviceUnit = true;
                changeTempAndUnitWithSingleX(intVal, intValBackup);
            }
        });
        // Battery percentage arrives through the same listener type; only the first value is
        // shown.
        BLEManager.getInstance().addBattaryListener(new OnTemperatureListener() {
            @Override
            public void onRusult(int battary, int intValBackup) {
                mBattaryText.setText(battary + "%");
            }
        });
        // Shows the inner and outer values and the whole packet as a hex string in a short toast.
        BLEManager.getInstance().addOnBytesCallback(new OnBytesCallback() {
            @Override
            public void onRusult(int temp, byte tempByte1, byte tempByte2, int sBackupTrmp, byte sBackupTrmpByte1, byte sBackupTrmpBute2, byte[] data) {
                ByteUtil.getString(new byte[]{tempByte1});
                ByteUtil.getString(new byte[]{tempByte2});
                Toast.makeText(getActivity(), "InT:" + temp + ",OutT:" + sBackupTrmp + ",data:" + BleUtils.byteArrayToHexString(data), Toast.LENGTH_SHORT).show();
            }
        });
        // Created here only once, since startTemperatureTimer skips creation while a timer exists.
        startTemperatureTimer();
    }

    /**
     * Writes the elapsed or remaining time for the visible page. Record and Temperature show
     * elapsed seconds as minutes and seconds; for example, time 125 gives 02 and 05. Time shows
     * the remaining temp − time, adding hours past one hour: temp 3725 and time 0 give 01 hour, 02
     * and 05. Math.max holds each part at zero if time passes temp.
     */
    private void reflashCountTimeView() {
        switch (mMenuType) {
            case Record:
                int minute = recodeHolder.time / 60;
                int second = recodeHolder.time % 60;
                // Pads only single digits, so 100 or more minutes appear in full.
                String us = minute < 10 ? "0" + minute : "" + minute;
                String ss = second < 10 ? "0" + second : "" + second;
                main_cur_time.setText(getString(R.string.main_curr_time_format, us, ss));
                break;
            case Temperature:
                minute = tempHolder.time / 60;
                second = tempHolder.time % 60;
                us = minute < 10 ? "0" + minute : "" + minute;
                ss = second < 10 ? "0" + second : "" + second;
                main_cur_time.setText(getString(R.string.main_curr_time_format, us, ss));
                break;
            case Time:
                int hour_ = Math.max(0, ((timerCountHolder.temp - timerCountHolder.time) / 60 / 60));
                minute = Math.max(0, (((timerCountHolder.temp - timerCountHolder.time) / 60) % 60));
                second = Math.max(0, ((timerCountHolder.temp - timerCountHolder.time) % 60));
                us = minute < 10 ? "0" + minute : "" + minute;
                if (hour_ > 0) {
                    String hour_Str = hour_ < 10 ? "0" + hour_ : "" + hour_;
                    // The hour part is prepended to the minute string, so the format still takes
                    // exactly two arguments.
                    us = hour_Str  + " " + getString(R.string.set_time_hour) + us;
                }
                ss = second < 10 ? "0" + second : "" + second;
                main_cur_time.setText(getString(R.string.main_curr_rever_time_format, us, ss));
                break;
        }
    }

    /**
     * Sends the stored unit to the device as 0 for "C" and 1 for any other text. Nothing is sent
     * when no unit is stored or no writable channel exists, and the result is only logged.
     */
    private void changeUnit() {
        System.out.println("lyq-lyq 发出命令-更改温度单位");
        String unitx = RunningPool.getInstance().getTemUnix(getActivity());
        if (!TextUtils.isEmpty(unitx)) {
            if (BLEManager.getInstance().isChannelWriteEnable()) {
                BluetoothLERequest.ChangeUnit(unitx.equals("C") ? 0 : 1, new OnBleRequestCallback<Boolean>() {
                    @Override
                    public void onCallback(int stat, Boolean aBoolean) {
                        System.out.println("lyq-lyq 发出命令-更改温度单位-status:" + stat);
                    }
                });
            }
        }
    }

    /**
     * Sends the target of the first enabled entry of the current profile as the device's upper
     * alarm, with no unit conversion; when no entry is enabled, nothing is sent.
     */
    private void setAlarmUpTemp() {
        System.out.println("lyq-lyq 发出命令-设置上限温度值");
        RecordInfo recordInfo = RunningPool.getInstance().getRecordInfo();
        List<RecordEntry> records = recordInfo.getRecordEntrys();
        for (int i = 0; i < records.size(); i++) {
            RecordEntry entry = records.get(i);
            if (entry.getEnable() == 1) {
                setTempAlert(entry.getTemperatureValue());
                break;
            }
        }

    }

    /**
     * 初始化档案发生改变接收广播
     */
    private void updateRecordDefaultSet() {
        // Reads the current profile: its name, then the target of the first enabled entry. For a
        // default profile (getDefault() == 1) the stored name is a string resource id in text
        // form, so the name becomes that resource, a line break and the entry's name resource; if
        // parsing or lookup throws, the plain name stays. With no enabled entry, temp keeps its
        // previous value.
        RecordInfo recordInfo = RunningPool.getInstance().getRecordInfo();
        recodeHolder.name = recordInfo.getName();
        Log.d("bbq", "档案名称:" + recodeHolder.name);
        List<RecordEntry> records = recordInfo.getRecordEntrys();
        for (int i = 0; i < records.size(); i++) {
            RecordEntry entry = records.get(i);
            if (entry.getEnable() == 1) {
                recodeHolder.temp = entry.getTemperatureValue();
                if (recordInfo.getDefault() == 1) {
                    try {
                        recodeHolder.name = getResources().getString(Integer.valueOf(recordInfo.getName()))
                                + "\n"
                                + getResources().getString(entry.getName());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }
        }
        // Redraws only while Record is showing, which also keeps the call harmless during initView
        // while mMenuType is null.
        if (mMenuType == MenuType.Record) {
            reflashRecord();
        }
    }

    /**
     * True only for exactly "C"; a null or any other unit counts as Fahrenheit, and holder targets
     * are then passed through centigradeToFahrenheit before display or comparison.
     */
    private boolean isCTemp() {
        String temUnix = RunningPool.getInstance().getTemUnix(getActivity());
        return ("C".equals(temUnix));
    }

    /**
     * 初始化温度发生改变接收广播
     */
    private void updateTempDefaultSet() {
        // Target for the Temperature task, redrawn only while that page is showing.
        tempHolder.temp = RunningPool.getInstance().getTemperature(getActivity());
        if (mMenuType == MenuType.Temperature) {
            reflashTemp();
        }
    }


    /**
     * 初始化Timer发生改变接收广播
     */
    private void updateTimerCountDefaultSet() {
        // Countdown length in seconds, narrowed to int.
        timerCountHolder.temp = (int) RunningPool.getInstance().getTimeToSecond(getActivity());
        System.out.println("timerCountHolder.temp:" + timerCountHolder.temp);
        // The Time page also needs its remaining-time label, which reflashTime does not write.
        if (mMenuType == MenuType.Time) {
            reflashTime();
            reflashCountTimeView();
        }
    }

    /**
     * Cancels both timers and sets isDestory before stopping the holders, so the redraw messages
     * their stop() posts are dropped by the handler. It then unregisters the receiver, the GPS
     * observer and the connection listener added in initView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (temperatureTimer != null) {
            temperatureTimer.cancel();
            temperatureTimer = null;
        }
        stopConnectTimer();
        isDestory = true;
        mHandler.removeMessages(MESSAGE_UPDATE_VIEW_TIME);
        mHandler.removeMessages(MESSAGE_UPDATE_VIEW);
        recodeHolder.stop();
        tempHolder.stop();
        timerCountHolder.stop();
        getActivity().unregisterReceiver(changeReceiver);
        if (mGpsMonitor != null) {
            getActivity().getContentResolver().unregisterContentObserver(mGpsMonitor);
        }
        BLEManager.getInstance().removeGlobalListener(mOnDeviceConnectListener);
    }

    /**
     * Set by setChangeUintListener and told the outcome of a unit change sent in the UNIT_CHANGE
     * branch: status 1 on success and 0 otherwise.
     */
    private OnBleRequestCallback changeUintListener = null;

    /**
     * Besides storing the callback, marks the connected device as the isSingXDevice kind, then
     * pushes the stored unit and the current profile's alarm to it.
     */
    public void setChangeUintListener(OnBleRequestCallback change) {
        this.changeUintListener = change;
        isSingXDevice = true;
        changeUnit();
        setAlarmUpTemp();
    }

    /**
     * 监听档案温度单位的更换广播
     */
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        // Each action reloads its settings and, if the matching task runs, sends a new alarm;
        // every path ends in reflashView. For RECORD_CHANGE, isSingXDevice devices get the
        // unconverted target only when the isRecordFinish extra is true. Other devices get it only
        // while the Record task runs, converted to °F when that unit is set.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.evsavo.project.RECORD_CHANGE".equals(intent.getAction())) {
                boolean isRecordFinish = intent.getBooleanExtra("isRecordFinish", false);
                System.out.println("lyq isRecordFinish:" + isRecordFinish + ",isSingXDevice:" + isSingXDevice);
                updateRecordDefaultSet();
                if (isSingXDevice) {
                    if (isRecordFinish) {
                        setTempAlert(recodeHolder.temp);
                    }
                } else {
                    if (recodeHolder.isStarted) {
                        setTempAlert(isCTemp() ? recodeHolder.temp : TemperatureUtils.centigradeToFahrenheit(recodeHolder.temp));
                    }
                }
            } else if ("com.evsavo.project.TEMP_CHANGE".equals(intent.getAction())) {
                updateTempDefaultSet();
                if (tempHolder.isStarted) {
                    // isSingXDevice devices get the unconverted target, while others get it
                    // converted when Fahrenheit is selected.
                    setTempAlert(isSingXDevice ? tempHolder.temp : isCTemp() ? tempHolder.temp : TemperatureUtils.centigradeToFahrenheit(tempHolder.temp));
                }
            } else if ("com.evsavo.project.UNIT_CHANGE".equals(intent.getAction())) {
                System.out.println("lyq 收到改变单位的广播 isSingXDevice：" + isSingXDevice);
                if (isSingXDevice) {
                    if (BLEManager.getInstance().isChannelWriteEnable()) {
                        // The UNIT extra maps 1 to 0 and 2 to 1, and maps any other value,
                        // including a missing extra read as -1, to 0.
                        int unit = intent.getIntExtra("UNIT", -1);
                        System.out.println("lyq 收到改变单位的广播 UNIT：" + unit);
                        BluetoothLERequest.ChangeUnit(unit == 1 ? 0 : unit == 2 ? 1 : 0, new OnBleRequestCallback<Boolean>() {
                            @Override
                            public void onCallback(int status, Boolean aBoolean) {
                                System.out.println("lyq ChangeUnit status：" + status);
                                // Reports success only when the device answered true; a null
                                // answer counts as failure.
                                if (changeUintListener != null) {
                                    if (aBoolean != null && aBoolean) {
                                        changeUintListener.onCallback(1, null);
                                    } else {
                                        changeUintListener.onCallback(0, null);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // Other devices reload the unit and holders first, so getCurrAlertValue
                    // returns the target in the new unit, then unit and alarm go out in one
                    // request.
                    updateUnit();
                    if (BLEManager.getInstance().isChannelWriteEnable()) {
                        BluetoothLERequest.changeUnit(currTempUnit.equals("C"), getCurrAlertValue(), new OnBleRequestCallback<Boolean>() {
                            @Override
                            public void onCallback(int status, Boolean aBoolean) {
                            }
                        });
                    }
                }
            } else if ("com.evsavo.project.TIME_CHANGE".equals(intent.getAction())) {
                updateTimerCountDefaultSet();
            }
            reflashView();
        }
    };

    //MENU PAGE
    private enum MenuType {
        /**
         * Chooses which holder the shared page widgets show; mMenuType holds the current choice.
         */
        Record,
        Temperature,
        Time
    }

    /**
     * Inflates the title shown in the middle of the action bar; tapping it opens the task menu.
     * The view is also kept in mMenuPopAuchor, which initView passes to the action bar.
     */
    private View createMiddleLayout() {
        mMenuPopAuchor = LayoutInflater.from(getActivity()).inflate(R.layout.layout_main_middle, null);
        mMenuText = mMenuPopAuchor.findViewById(R.id.main_middle_text);
        mMenuText.setText(R.string.main_pop_record_text);
        mMenuPopAuchor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuPop();
            }
        });
        return mMenuPopAuchor;
    }

    /**
     * Builds the popup once and reuses it. Picking Record or Temperature switches pages and, if
     * that task runs, resends its target as the alarm so the device follows the visible task;
     * picking Time sends nothing. The popup takes the measured width of fragment at first display
     * and is 50 dp tall, shown 10 dp below the anchor.
     */
    private void showMenuPop() {
        if (mMenuPop == null) {
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_main_menu_pop, null);
            contentView.findViewById(R.id.main_pop_record).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchMenuLayout(MenuType.Record);
                    cancelMenuPop();
                    if(recodeHolder.isStarted){
                        int temp = isCTemp() ? recodeHolder.temp : TemperatureUtils.centigradeToFahrenheit(recodeHolder.temp);
                        setTempAlert(temp);
                    }
                }
            });
            contentView.findViewById(R.id.main_pop_temperature).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchMenuLayout(MenuType.Temperature);
                    cancelMenuPop();
                    if(tempHolder.isStarted){
                        int temp = isCTemp() ? tempHolder.temp : TemperatureUtils.centigradeToFahrenheit(tempHolder.temp);
                        setTempAlert(temp);
                    }
                }
            });
            contentView.findViewById(R.id.main_pop_time).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchMenuLayout(MenuType.Time);
                    cancelMenuPop();
                }
            });
            mMenuPop = new PopupWindow(contentView, fragment.getMeasuredWidth(), ViewUtils.dip2px(getActivity(), 50));
            mMenuPop.setBackgroundDrawable(new BitmapDrawable());
            mMenuPop.setOutsideTouchable(false);
            mMenuPop.setFocusable(true);
        }
        Log.v("bbq", "width:" + mMenuPopAuchor.getLayoutParams().width);
        mMenuPop.showAsDropDown(mMenuPopAuchor, 0, ViewUtils.dip2px(getActivity(), 10));
    }

    private void cancelMenuPop() {
        if (mMenuPop != null && mMenuPop.isShowing())
            mMenuPop.dismiss();
    }

    /**
     * Profile task: name and temp come from the current profile, and time counts seconds since
     * start.
     */
    private StateHolder recodeHolder;// 档案

    /**
     * Temperature task: temp is the target read from RunningPool.
     */
    private StateHolder tempHolder;// 温度

    /**
     * Shows the profile name and target, converted for Fahrenheit, and uses that target as the
     * progress view's total. Progress gets the live reading while the task runs and
     * Integer.MIN_VALUE while it is stopped.
     */
    private void reflashRecord() {
        mRecordText.setVisibility(View.VISIBLE);
        mRecordText.setText(recodeHolder.name);
        mMenuText.setText(R.string.main_pop_record_text);
        mParamsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_main_temperature, 0, 0, 0);
        int temp = isCTemp() ? recodeHolder.temp : TemperatureUtils.centigradeToFahrenheit(recodeHolder.temp);
        mParamsText.setText(temp + "°" + currTempUnit);
        mProgressView.setTotalTemperature(temp);
        mProgressView.setProgress(recodeHolder.isStarted ? currTempInt : Integer.MIN_VALUE);
        mStartBtn.setText(recodeHolder.isStarted ? R.string.main_stop_time_text : R.string.main_start_time_text);
    }

    /**
     * Same layout as reflashRecord but for tempHolder; the profile name is made INVISIBLE, so it
     * keeps its space in the layout.
     */
    private void reflashTemp() {
        mRecordText.setVisibility(View.INVISIBLE);
        mMenuText.setText(R.string.main_pop_temperature_text);
        mParamsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_main_temperature, 0, 0, 0);
        int temp = isCTemp() ? tempHolder.temp : TemperatureUtils.centigradeToFahrenheit(tempHolder.temp);
        mParamsText.setText(temp + "°" + currTempUnit);
        mProgressView.setTotalTemperature(temp);
        mProgressView.setProgress(tempHolder.isStarted ? currTempInt : Integer.MIN_VALUE);
        mStartBtn.setText(tempHolder.isStarted ? R.string.main_stop_time_text : R.string.main_start_time_text);
    }

    /**
     * Countdown task: temp holds the length in seconds, time the elapsed seconds, and isCompleted
     * marks that the end was reached.
     */
    private TimeCountHolder timerCountHolder;

    /**
     * Formats the countdown length. For example, 3725 s gives hour 1, minute 62 % 60 = 2 and
     * second 5, shown as 01, 02 and 05 with their unit strings, and the hour part is omitted when
     * it is zero. Progress is full (100 of 100) once completed, elapsed of total while running,
     * and 0 of 100 when idle.
     */
    private void reflashTime() {
        mRecordText.setVisibility(View.INVISIBLE);
        mMenuText.setText(R.string.main_pop_time_text);
        mParamsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_main_time, 0, 0, 0);
        int hour = timerCountHolder.temp / 3600;
        int minute = (timerCountHolder.temp % 3600) / 60;
        int second = timerCountHolder.temp % 60;
        StringBuffer sb = new StringBuffer();
        if (hour > 0) {
            if (hour < 10)
                sb.append("0");
            sb.append(hour);
            sb.append(getString(R.string.main_pop_time_unit_hr));
        }
        if (minute < 10)
            sb.append("0");
        sb.append(minute);
        sb.append(getString(R.string.main_pop_time_unit_min));
        if (second < 10)
            sb.append("0");
        sb.append(second);
        sb.append(getString(R.string.main_pop_time_unit_sec));
        mParamsText.setText(sb);

        if (timerCountHolder.isCompleted) {
            mProgressView.setTotalTemperature(100);
            mProgressView.setProgress(100);
            mStartBtn.setText(R.string.main_stop_time_text);
        } else if (timerCountHolder.isStarted) {
            mProgressView.setTotalTemperature(timerCountHolder.temp);
            mProgressView.setProgress(timerCountHolder.time);
            mStartBtn.setText(R.string.main_stop_time_text);
        } else {
            mProgressView.setTotalTemperature(100);
            mProgressView.setProgress(0);
            mStartBtn.setText(R.string.main_start_time_text);
        }
    }

    /**
     * Ignores a repeat of the current type, so choosing the visible page again does not redraw.
     */
    private void switchMenuLayout(MenuType type) {
        if (mMenuType == type) {
            return;
        }
        mMenuType = type;
        reflashView();
    }

    /**
     * Central redraw: page content first, then blanking the readout without a writable channel,
     * then the time label, then the completion check. It runs after every accepted reading,
     * broadcast and start or stop, so checkCompletedPage is evaluated on each of those.
     */
    private void reflashView() {
        switch (mMenuType) {
            case Record:
                reflashRecord();
                break;
            case Temperature:
                reflashTemp();
                break;
            case Time:
                reflashTime();
                break;
        }
        checkRetTempShow();
        reflashCountTimeView();
        checkCompletedPage();
    }

    /**
     * Targets are converted for Fahrenheit before comparing, so both sides match currTempInt,
     * which changeTempAndUnitWithSingleX also stores converted. For example, a Celsius target of
     * 80 fires on the first reading of 80 or more.
     */
    private void checkCompletedPage() {
        // done latches after the first time the target is reached (the timer's when its countdown
        // asks for the screen), so the completion screen opens only once per run. start() clears
        // it again.
        if (recodeHolder.isStarted && !recodeHolder.done) {
            int temp = isCTemp() ? recodeHolder.temp : TemperatureUtils.centigradeToFahrenheit(recodeHolder.temp);
            if (currTempInt >= temp) {
                recodeHolder.done = true;
                showCompleteActivity(getString(R.string.profile_reached));
            }
        }
        if (tempHolder.isStarted && !tempHolder.done) {
            int temp = isCTemp() ? tempHolder.temp : TemperatureUtils.centigradeToFahrenheit(tempHolder.temp);
            if (currTempInt >= temp) {
                showCompleteActivity(getString(R.string.profile_reached));
                tempHolder.done = true;
            }
        }
        if (timerCountHolder.isCompleted && !timerCountHolder.done) {
            showCompleteActivity(getString(R.string.timer_reached));
        }
    }

    /**
     * Without a writable channel, every redraw resets the readout and returns currTempInt to
     * TEMP_DEFAULT.
     */
    private void checkRetTempShow() {
        if (!BLEManager.getInstance().isChannelWriteEnable()) {
            resetCurrTemp();
        }
    }

    /**
     * Stops each task that reached its goal: Record and Temperature once done is latched, and the
     * countdown once isCompleted is set; each stop posts a redraw.
     */
    public void taskStopCheck() {
        if (recodeHolder.done) {
            recodeHolder.stop();
        }
        if (tempHolder.done) {
            tempHolder.stop();
        }
        if (timerCountHolder.isCompleted) {
            timerCountHolder.stop();
        }
    }

    //StateHolder
    private class StateHolder {
        /**
         * Per-task state. temp is the target (a temperature for the first two tasks, seconds for
         * the countdown), time counts elapsed seconds, done latches on reaching the target, and
         * isStarted follows the start button.
         */
        long startTime;

        String name;

        Timer timer;

        int temp;

        int time;

        boolean done = false;

        String unit;

        boolean isStarted = false;

        /**
         * Clears done and time so that a restarted task can complete again; the first tick follows
         * immediately.
         */
        public void start() {
            done = false;
            isStarted = true;
            time = 0;
            startTime = System.currentTimeMillis();
            startTimer();
        }

        /**
         * Resets time and posts a full redraw; done stays as it is until the next start().
         */
        public void stop() {
            time = 0;
            isStarted = false;
            stopTimer();
            mHandler.sendEmptyMessage(MESSAGE_UPDATE_VIEW);
        }

        private void stopTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        /**
         * Cancels any previous timer first, so repeated starts never leave two tickers running.
         * Ticks come at 0 ms and then every 1000 ms on the Timer's own thread.
         */
        protected void startTimer() {
            stopTimer();
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    onTimeChange();
                }
            }, 0, 1000);
        }

        /**
         * Runs on the Timer thread, so it only posts the label update to mHandler and then
         * increments time; the first tick posts with time 0 and leaves it at 1.
         */
        protected void onTimeChange() {
            mHandler.sendEmptyMessage(MESSAGE_UPDATE_VIEW_TIME);
            time++;
        }

        @Override
        public String toString() {
            return "StateHolder{" +
                    "startTime=" + startTime +
                    ", name='" + name + '\'' +
                    ", timer=" + timer +
                    ", temp=" + temp +
                    ", time=" + time +
                    ", done=" + done +
                    ", unit='" + unit + '\'' +
                    ", isStarted=" + isStarted +
                    '}';
        }
    }

    /**
     * Countdown task: each tick compares the elapsed time with the length in temp, and on reaching
     * it sets done and isCompleted, stops its timer and opens the completion screen. With temp 3,
     * the ticks at 0, 1 and 2 s raise time to 1, 2 and 3, and the tick at 2 s completes. A length
     * of zero or less completes on the first tick through the first check.
     */
    private class TimeCountHolder extends StateHolder {
        boolean isCompleted = false;

        @Override
        public void start() {
            isCompleted = false;
            super.start();
        }

        @Override
        protected void onTimeChange() {
            if (time >= temp) {
                done = true;
                // Calls StateHolder.stop directly, not the override below, which would clear
                // isCompleted; stop resets time to 0 and posts a redraw.
                super.stop();
                isCompleted = true;
                showCompleteActivity(getString(R.string.timer_reached));
                return;
            }
            mHandler.sendEmptyMessage(MESSAGE_UPDATE_VIEW);
            time++;
            if (time >= temp) {
                done = true;
                super.stop();
                isCompleted = true;
                showCompleteActivity(getString(R.string.timer_reached));
            }
        }

        /**
         * A user stop or taskStopCheck clears isCompleted and posts both the label and the full
         * redraw.
         */
        @Override
        public void stop() {
            super.stop();
            isCompleted = false;
            mHandler.sendEmptyMessage(MESSAGE_UPDATE_VIEW_TIME);
            mHandler.sendEmptyMessage(MESSAGE_UPDATE_VIEW);
        }
    }

    /**
     * Adds SHOW_TEXT only for non-empty text; it is called from the main thread and from the
     * countdown's Timer thread.
     */
    private void showCompleteActivity(String tx) {
        Intent intent = new Intent(getActivity(), TaskCompletedActivity.class);
        if (!TextUtils.isEmpty(tx)) {
            intent.putExtra("SHOW_TEXT", tx);
        }
        startActivity(intent);
    }

    private GradientTextView gradientTextView;
    /**
     * Unit text from RunningPool loaded by updateUnit, shown after "°" and compared with the
     * device's reported unit in changeTempAndUnit.
     */
    private String currTempUnit;
    /**
     * Divider shown only in the isSingXDevice layout.
     */
    private View line_view;

    @Override
    protected void initData(Bundle savedInstanceState) {
        updateUnit();
    }

    /**
     * Reloads the unit label. The outer readout's label is updated only for isSingXDevice, the
     * only layout that shows it. When isCreated is set, both temperature holders are reloaded,
     * which also redraws the visible page if it is one of them.
     */
    public void updateUnit() {
        currTempUnit = RunningPool.getInstance().getTemUnix(getActivity());
        currUnit.setText("°" + currTempUnit);
        if (isSingXDevice) {
            currUnitOut.setText("°" + currTempUnit);
        }
        if (isCreated) {
            updateRecordDefaultSet();
            updateTempDefaultSet();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_progress:
                // The chart opens only while a temperature task runs; the countdown has no chart.
                if (recodeHolder.isStarted || tempHolder.isStarted) {
                    showItem("MAIN_CHART");
                }
                break;
            case R.id.main_record_name_text:
                showItem("SET_RECORD");
                break;
            case R.id.main_record_params:
                switch (mMenuType) {
                    case Record:
                        showItem("SET_RECORD");
                        break;
                    case Temperature:
                        showItem("SET_TEMPERATURE");
                        break;
                    case Time:
                        showItem("SET_TIME");
                        break;
                }
                break;
            // Toggles the task of the visible page. Record and Temperature also go through
            // startPage and stopPage to drive the device, while the countdown stays inside the
            // app.
            case R.id.main_start_time_btn:
                switch (mMenuType) {
                    case Record:
                        if (recodeHolder.isStarted) {
                            mStartBtn.setText(R.string.main_start_time_text);
                            recodeHolder.stop();
                            stopPage();
                        } else {
                            mStartBtn.setText(R.string.main_stop_time_text);
                            recodeHolder.start();
                            startPage();
                        }
                        break;
                    case Temperature:
                        if (tempHolder.isStarted) {
                            mStartBtn.setText(R.string.main_start_time_text);
                            tempHolder.stop();
                            stopPage();
                        } else {
                            mStartBtn.setText(R.string.main_stop_time_text);
                            tempHolder.start();
                            startPage();
                        }
                        break;
                    case Time:
                        if (timerCountHolder.isStarted) {
                            mStartBtn.setText(R.string.main_start_time_text);
                            timerCountHolder.stop();
                        } else {
                            mStartBtn.setText(R.string.main_stop_time_text);
                            timerCountHolder.start();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Opens ItemActivity on the page named in KEY_SET_ITEM, in a new task as set by the flag.
     */
    private void showItem(String item) {
        Intent intent = new Intent(getActivity(), ItemActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("KEY_SET_ITEM", item);
        startActivity(intent);
    }

    /**
     * Latest inner reading in the display unit, or TEMP_DEFAULT when there is none; it feeds the
     * progress view and the target checks.
     */
    private int currTempInt = TEMP_DEFAULT;
    /**
     * Last valid inner value before conversion. On a dropout, 90 or more shows HHH, below 0 shows
     * LLL and anything else shows ---; it starts at 0, so a dropout before any reading shows ---.
     */
    private int lastTempIn = 0;
    /**
     * Start of the current run of -10 readings, or -1 when no run is open.
     */
    private long lastTimeInTime = -1;

    /**
     * Handles one reading of an inner value (intTemp) and an outer value (sBackupTrmp). On -9999
     * it shows the dropout text, updates the outer readout and returns without a redraw or history
     * entry. An outer value above 50 is shown, converted in Fahrenheit mode; otherwise ---
     * appears. A valid inner value is stored converted in currTempInt, added to the
     * MainApplication history and followed by reflashView.
     */
    public void changeTempAndUnitWithSingleX(int intTemp, int sBackupTrmp) {
        if (intTemp == -9999) {// 掉线
            if (lastTempIn >= 90) {
                currTemp.setText("HHH");
            } else if (lastTempIn < 0) {
                currTemp.setText("LLL");
            } else {
                currTemp.setText("---");
            }
            if (sBackupTrmp > 50) {// 有探头
                if (isCTemp()) {
                    currTempOut.setText(sBackupTrmp + "");// sBackupTrmp将显示的外温
                } else {
                    int tempf = TemperatureUtils.centigradeToFahrenheit(sBackupTrmp);
                    currTempOut.setText(tempf + "");
                }
            } else {// 无探头
                currTempOut.setText("---");
            }
            return;
        }
        lastTempIn = intTemp;
        String unit = isCTemp() ? "C" : "F";
        TempInfo tempInfo = new TempInfo();
        tempInfo.setTime(System.currentTimeMillis());
        tempInfo.setTemp(intTemp);
        tempInfo.setUnit(unit);
        if ("F".equals(unit)) {
            int tempf = TemperatureUtils.centigradeToFahrenheit(sBackupTrmp);
            if (sBackupTrmp > 50) {// 有探头
                currTempOut.setText(tempf + "");
            } else {// 无探头
                currTempOut.setText("---");
            }
            // An inner -10 shows --- for the first 6 s of a run. When a -10 arrives 6 s or more
            // after the run began, the run resets and the text is left as it was, so the next -10
            // opens a new run. No history entry is added either way. Example: -10 at 0 s and 3 s
            // shows ---, at 7 s the run resets, and at 8 s --- shows again.
            if (intTemp == -10) {
                if (lastTimeInTime == -1) {
                    lastTimeInTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - lastTimeInTime < 6 * 1000) {
                    currTemp.setText("---");
                    return;
                } else {
                    lastTimeInTime = -1;
                }
                return;
            }
            int temp = TemperatureUtils.centigradeToFahrenheit(intTemp);
            tempInfo.setFtemp(temp);
            currTemp.setText(temp + "");
            currTempInt = temp;
        } else {
            if (sBackupTrmp > 50) {// 有探头
                currTempOut.setText(sBackupTrmp + "");// sBackupTrmp将显示的外温
            } else {// 无探头
                currTempOut.setText("---");
            }
            // Same -10 run handling as the Fahrenheit branch.
            if (intTemp == -10) {
                if (lastTimeInTime == -1) {
                    lastTimeInTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - lastTimeInTime < 6 * 1000) {
                    currTemp.setText("---");
                    return;
                } else {
                    lastTimeInTime = -1;
                }
                return;
            }
            currTemp.setText(intTemp + "");
            currTempInt = intTemp;
        }
        ((MainApplication) getActivity().getApplication()).addTemp(tempInfo);
        reflashView();
        // A valid reading closes any open -10 run.
        lastTimeInTime = -1;
    }

    /**
     * Blanks both readouts but, unlike resetCurrTemp, leaves currTempInt unchanged, so completion
     * checks still see the last value; handler code 3 and disconnects call it.
     */
    public void changeTempAndUnitNoConnect() {
        currTemp.setText("---");
        currTempOut.setText("---");
    }

    /**
     * Takes a reading in the unit the device reports, adds it to history, shows it and redraws. If
     * the device's unit differs from the app's, a unit change request sends the app's unit
     * together with the current alert value.
     */
    public void changeTempAndUnit(int temp, String unit) {
        TempInfo tempInfo = new TempInfo();
        tempInfo.setTime(System.currentTimeMillis());
        tempInfo.setTemp(temp);
        tempInfo.setUnit(unit);
        if ("F".equals(unit)) {

            tempInfo.setFtemp(temp);
        }
        ((MainApplication) getActivity().getApplication()).addTemp(tempInfo);
        System.out.println("lyq changeTempAndUnit currTemp.setText:" + temp);
        currTemp.setText(temp + "");
        currTempInt = temp;
        reflashView();
        if (!TextUtils.isEmpty(unit) && !TextUtils.isEmpty(currTempUnit)) {
            if (!unit.equals(currTempUnit)) {
                if (BLEManager.getInstance().isChannelWriteEnable()) {
                    BluetoothLERequest.changeUnit(currTempUnit.equals("C"), getCurrAlertValue(), new OnBleRequestCallback<Boolean>() {
                        @Override
                        public void onCallback(int status, Boolean aBoolean) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on every redraw without a writable channel and 5 s after a disconnect through handler
     * code 2.
     */
    public void resetCurrTemp() {
        currTemp.setText("---");
        currTempOut.setText("---");
        // TEMP_DEFAULT means "no live reading". startPage checks for this value before refreshing.
        currTempInt = TEMP_DEFAULT;
    }

    private boolean isStarting() {
        return isDeviceStarted;
    }

    /**
     * The first task start while the device is idle sets isDeviceStarted, redraws if a reading
     * exists, sends the alert setup once the device unit is known and sends the start command. If
     * another task already runs, it only redraws and resends the alert for the new target.
     */
    private void startPage() {
        if (isDeviceStarted) {
            reflashView();
            setTempAlert(getCurrAlertValue());
            return;
        } else {
            isDeviceStarted = true;
        }
        if (currTempInt != TEMP_DEFAULT) {
            reflashView();
        }
        if (isSetDeviceUnit) {
            sendTemp();
        }
        performDeviceStart();
    }

    /**
     * Marks the device idle and clears the reading history only when neither temperature task
     * runs; the countdown does not count.
     */
    private void stopPage() {
        if (!recodeHolder.isStarted && !tempHolder.isStarted) {
            isDeviceStarted = false;
            MainApplication.getInstance().clearTemps();
        }
        reflashView();
    }

    /**
     * Only devices that are not isSingXDevice get a start command, carrying the unit flag and the
     * alert value; it is also called on each connect of such a device, whether or not a task runs.
     */
    private void performDeviceStart() {
        if (BLEManager.getInstance().isChannelWriteEnable()) {
            if (!isSingXDevice) {
                int temp = getCurrAlertValue();
                if (temp != TEMP_DEFAULT) {
                    BluetoothLERequest.start(isCTemp(), temp, callback);
                }
            }
        }
    }

    /**
     * Uses the Temperature task's target while it runs, otherwise the profile target. The value is
     * converted to °F for other devices in Fahrenheit mode and sent unconverted to isSingXDevice
     * devices.
     */
    private int getCurrAlertValue() {
        return tempHolder != null ? (tempHolder.isStarted ? (isSingXDevice ? tempHolder.temp : (isCTemp() ? tempHolder.temp : TemperatureUtils.centigradeToFahrenheit(tempHolder.temp))) : (isSingXDevice ? recodeHolder.temp : (isCTemp() ? recodeHolder.temp : TemperatureUtils.centigradeToFahrenheit(recodeHolder.temp)))) : TEMP_DEFAULT;
    }

    /**
     * Chooses the request by device kind, SetAlarmUp for isSingXDevice and alertSet otherwise;
     * nothing is sent without a writable channel, and callers do any unit conversion.
     */
    private void setTempAlert(int temp) {
        System.out.println("lyq-lyq setTempAlert isSingXDevice:" + isSingXDevice + ",isChannelWriteEnable:" + BLEManager.getInstance().isChannelWriteEnable() + ",value:" + temp);
        if (BLEManager.getInstance().isChannelWriteEnable()) {
            if (isSingXDevice) {
                BluetoothLERequest.SetAlarmUp(temp, new OnBleRequestCallback<Boolean>() {
                    @Override
                    public void onCallback(int status, Boolean aBoolean) {
                        System.out.println("lyq-lyq 发出命令-设置上限温度值-status:" + status);
                    }
                });
            } else {
                BluetoothLERequest.alertSet(temp, new OnBleRequestCallback<Boolean>() {
                    @Override
                    public void onCallback(int status, Boolean aBoolean) {
                    }
                });
            }
        }
    }

    /**
     * Sends the current alert value; other devices also get sendTemp with callback, whose replies
     * come back as readings.
     */
    private void sendTemp() {
        if (BLEManager.getInstance().isChannelWriteEnable()) {
            if (isSingXDevice) {
                BluetoothLERequest.SetAlarmUp(getCurrAlertValue(), new OnBleRequestCallback<Boolean>() {
                    @Override
                    public void onCallback(int status, Boolean aBoolean) {
                    }
                });
            } else {
                BluetoothLERequest.alertSet(getCurrAlertValue(), new OnBleRequestCallback<Boolean>() {
                    @Override
                    public void onCallback(int status, Boolean aBoolean) {

                    }
                });
                BluetoothLERequest.sendTemp(callback);
            }
        }
    }

    private boolean isDeviceStarted = false;

    /**
     * Shared by the start and sendTemp requests, so their replies take the same path as listener
     * readings through changeTempAndUnit.
     */
    private OnBleRequestCallback<TempHolder> callback = new OnBleRequestCallback<TempHolder>() {

        @Override
        public void onCallback(int status, TempHolder message) {
            // Only successful callbacks that carry a normal payload count as a live reading. They
            // refresh the staleness clock and cancel the disconnect reset.
            if (status == OnBleRequestCallback.STATUS_SUCEESS) {
                if (message != null && message.isTempNor()) {
                    lastTemperatureTime = System.currentTimeMillis();
                    stopConnectTimer();
                    isSetDeviceUnit = true;
                    changeTempAndUnit(message.getTempValue(), message.getTempUnit());
                }
            }
        }
    };
    /**
     * Set once a reading arrives or initDeviceSet succeeds, and cleared on disconnect; startPage
     * sends the alert setup only while it is set.
     */
    private boolean isSetDeviceUnit = false;

    /**
     * Sends unit and alert value in one initDeviceSet request; only a successful status marks the
     * device unit as set.
     */
    public void setDeviceUnit() {
        if (BLEManager.getInstance().isChannelWriteEnable()) {
            BluetoothLERequest.initDeviceSet("C".equals(currTempUnit), getCurrAlertValue(), new OnBleRequestCallback<TempHolder>() {
                @Override
                public void onCallback(int status, TempHolder message) {
                    if (status == OnBleRequestCallback.STATUS_SUCEESS) {
                        isSetDeviceUnit = true;
                    }
                }
            });
        }
    }

    /**
     * Replaces any pending one-shot; after 5 s without a reading it resets the readout and
     * currTempInt through handler code 2.
     */
    private void startConnectTimer() {
        stopConnectTimer();
        unConnectTimer = new Timer();
        unConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MESSAGE_UPDATE_VIEW_TIME_UNCONNECT);
            }
        }, 5000);
    }

    /**
     * The null check keeps a single timer. Once 30 s pass without a reading it posts code 3 on
     * every later tick, blanking the readout but keeping currTempInt.
     */
    private void startTemperatureTimer() {
        if (temperatureTimer == null) {
            temperatureTimer = new Timer();
            temperatureTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis() - lastTemperatureTime;
                    if (time > 30 * 1000) {
                        mHandler.sendEmptyMessage(MESSAGE_UPDATE_VIEW_TIME_UNCONNECT_UI);
                    }
                }
            }, 5000, 1000);
        }
    }

    private void stopConnectTimer() {
        if (unConnectTimer != null) {
            unConnectTimer.cancel();
        }
    }

    /**
     * What codes read by mHandler; Timer threads post these codes instead of touching views
     * themselves.
     */
    private static final int MESSAGE_UPDATE_VIEW_TIME = 0;
    private static final int MESSAGE_UPDATE_VIEW = 1;
    private static final int MESSAGE_UPDATE_VIEW_TIME_UNCONNECT = 2;
    private static final int MESSAGE_UPDATE_VIEW_TIME_UNCONNECT_UI = 3;
    private Handler mHandler;
    /**
     * Set in onDestroy; after that the handler ignores every message.
     */
    private boolean isDestory = false;

    /**
     * Set on each connect from BLEManager.isBBQSingleX and by setChangeUintListener; it selects
     * the alarm, unit and start requests and the two-readout layout.
     */
    private boolean isSingXDevice = false;

    /**
     * On connect it picks the layout by device kind: two readouts with battery for isSingXDevice,
     * or one larger readout for other devices, which get the start command immediately. On
     * disconnect or failure it blanks the readouts, arms the 5 s reset, animates the pair label,
     * clears isSetDeviceUnit, resets the start button and starts auto connect to the bound MAC
     * again.
     */
    private OnDeviceConnectListener mOnDeviceConnectListener = new OnDeviceConnectListener() {
        @Override
        public void onConnect(int state, BluetoothDeviceSearchResult ble) {
            if (state == OnDeviceConnectListener.DEVICE_CONNECTED) {
                isSingXDevice = BLEManager.isBBQSingleX(ble);
                System.out.println("lyq 连接的设备是否SingX:" + isSingXDevice);
                if (isSingXDevice) {
                    currTemp.setTextSize(35);
                    currUnit.setTextSize(20);
                    currTempTitle.setVisibility(View.VISIBLE);
                    mLayBattary.setVisibility(View.VISIBLE);
                    line_view.setVisibility(View.VISIBLE);
                    tv_Out.setVisibility(View.VISIBLE);
                    layOut.setVisibility(View.VISIBLE);
                    updateUnit();
                } else {
                    currTemp.setTextSize(40);
                    currUnit.setTextSize(30);
                    currTempTitle.setVisibility(View.GONE);
                    mLayBattary.setVisibility(View.GONE);
                    line_view.setVisibility(View.GONE);
                    tv_Out.setVisibility(View.GONE);
                    layOut.setVisibility(View.GONE);
                    performDeviceStart();
                }
                // isUnbound is false from a connect until the next disconnect or failure; isNofity
                // is cleared on each connect.
                MainApplication.isUnbound = false;
                MainApplication.isNofity = false;
                if (gradientTextView != null) {
                    gradientTextView.stop();
                }
            } else {
                changeTempAndUnitNoConnect();
                startConnectTimer();
                if (gradientTextView != null) {
                    gradientTextView.start();
                }
                isSetDeviceUnit = false;
                MainApplication.isUnbound = true;
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (mStartBtn != null) {
                        // The disconnect toast appears only for devices that are not isSingXDevice
                        // and only while the activity is not finishing.
                        if (!isSingXDevice) {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.pair_unconnect_text), Toast.LENGTH_LONG).show();
                        }
                        mStartBtn.setText(getString(R.string.main_start_time_text));
                    }
                }
                String mac = SPUtils.getBindedDevice(getActivity().getApplicationContext());
                if (!TextUtils.isEmpty(mac)) {
                    List<String> macs = new ArrayList<String>();
                    macs.add(mac);
                    System.out.println("lyq-lyq autoConnect(HomeFragment) 监测到蓝牙断开或失败且绑定设备不为空时发起蓝牙搜索搜到后去连接");
                    BLEManager.getInstance().autoConnect(macs);
                }
            }
        }
    };
    private ContentObserver mGpsMonitor;
    private LocationManager locationManager;

    /**
     * With a bound device, auto connect starts at once when GPS location is on; otherwise the
     * dialog asks the user to enable it, and the observer in initView connects once it turns on.
     */
    private void initDeviceConnectListener() {
        BLEManager.getInstance().registerGlobalListener(mOnDeviceConnectListener);
        String mac = SPUtils.getBindedDevice(getActivity());
        if (!TextUtils.isEmpty(mac)) {
            boolean isGPSOpen = GPSUtil.isGpsLocationTurnOn(getActivity());
            if (isGPSOpen) {
                List<String> macs = new ArrayList<String>();
                macs.add(mac);
                System.out.println("lyq-lyq autoConnect 2");
                BLEManager.getInstance().autoConnect(macs);
            } else {
                showGPSSetting();
            }
        }
    }

    // 弹窗跳转设置页面
    private void showGPSSetting() {
        // Dialog that cannot be cancelled by back or outside touch: confirm opens the GPS settings
        // through GPSUtil, and cancel just closes it. It is shown only while the activity is not
        // finishing.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_go_set_gps, null);
        dialog.setView(itemView);
        dialog.setCancelable(false);
        itemView.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("用户点击确定跳转GPS页面");
                dialog.dismiss();
                GPSUtil.showGpsSetting(getActivity());
            }
        });
        itemView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("用户点击取消跳转GPS页面");
                dialog.dismiss();
            }
        });
        if (!getActivity().isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
