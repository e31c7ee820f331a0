/*
 * Shows the settings screen: the current record, temperature, timer and ring values from
 * RunningPool, and a Celsius/Fahrenheit toggle. Taps on a settings row go to the
 * OnSetItemChickCallBack as a fixed key string, so the host must set that callback before the user
 * taps anything. When onCallbackResult is set, a unit tap needs a writable BLE channel and only
 * sends a UNIT_CHANGE broadcast (1 for C, 2 for F); changeUnitSuccess then stores the unit,
 * redraws and notifies that callback. Without it, the unit is applied at once and the broadcast
 * carries 0. onResume refreshes every value each time the screen returns.
 */
package com.evsavo.project.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evsavo.project.R;
import com.evsavo.project.bean.RecordInfo;
import com.evsavo.project.bean.RingInfo;
import com.evsavo.project.broadcast.SetChangeBroadCast;
import com.evsavo.project.ui.MainActivity;
import com.evsavo.project.utils.RunningPool;
import com.evsavo.project.utils.SPUtils;
import com.evsavo.project.utils.TemperatureUtils;
import com.evsavo.project.utils.ViewUtils;
import com.zalvelio.sportwatch.ble.BLEManager;
import com.zalvelio.sportwatch.ble.callback.OnCallbackResult;

import java.util.Objects;

public class SetFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The two unit buttons; display gives the selected one a checked look and dims the other.
     */
    private TextView mUnitFView;
    private TextView mUnitCView;
    private TextView mRecordTextView;
    private TextView mTemperatureTextView;
    private TextView mTimingTextView;
    private TextView mRingTextView;

    /**
     * Receives the key of the tapped row; onClick throws if this is still null.
     */
    private OnSetItemChickCallBack onSetItemChickCallBack;

    /**
     * Its presence chooses the device path for unit taps (BLE check, broadcast, wait for
     * changeUnitSuccess) over the local path that changes the unit at once.
     */
    private OnCallbackResult onCallbackResult;

    public void setOnSetItemChickCallBack(OnSetItemChickCallBack callBack) {
        onSetItemChickCallBack = callBack;
    }

    public void setChangeUnit(OnCallbackResult callback) {
        onCallbackResult = callback;
    }

    /**
     * Applies a confirmed unit change: stores it in RunningPool, redraws the buttons and the
     * temperature, then calls onCallbackResult with null. The stored value is in centigrade, so a
     * stored 25 shows as "25°C", or as centigradeToFahrenheit(25) followed by "°F".
     */
    public void changeUnitSuccess(boolean isCUnit) {
        if (isCUnit) {
            changeUnitView("C");
            RunningPool.getInstance().setTemUnix(getActivity(), "C");
            mTemperatureTextView.setText(RunningPool.getInstance().getTemperature(getActivity()) + "°C");
        } else {
            changeUnitView("F");
            RunningPool.getInstance().setTemUnix(getActivity(), "F");
            mTemperatureTextView.setText(TemperatureUtils.centigradeToFahrenheit(RunningPool.getInstance().getTemperature(getActivity())) + "°F");
        }
        if (onCallbackResult != null) {
            onCallbackResult.onResult(null);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_set;
    }

    @Override
    protected void initView(View contentView) {
        mRecordTextView = contentView.findViewById(R.id.set_record_text);
        mTemperatureTextView = contentView.findViewById(R.id.set_temperature_text);
        mTimingTextView = contentView.findViewById(R.id.set_timing_text);
        mRingTextView = contentView.findViewById(R.id.set_ring_text);
        mUnitCView = contentView.findViewById(R.id.set_unit_c);
        mUnitFView = contentView.findViewById(R.id.set_unit_f);
        // All rows and both unit buttons share this fragment's onClick, which tells them apart by
        // view id.
        mUnitCView.setOnClickListener(this);
        mUnitFView.setOnClickListener(this);
        contentView.findViewById(R.id.set_record_item).setOnClickListener(this);
        contentView.findViewById(R.id.set_temperature_item).setOnClickListener(this);
        contentView.findViewById(R.id.set_timing_item).setOnClickListener(this);
        contentView.findViewById(R.id.set_ring_item).setOnClickListener(this);
        contentView.findViewById(R.id.set_authorize_item).setOnClickListener(this);
        setActionBarLeftIcon(R.drawable.icon_actionbar_menu);
        setActionBarMiddle(ViewUtils.getActionBarMiddleTextView(getActivity(), R.string.set_actionbar_text));
        // Opens or closes the side menu; the cast requires the host activity to be MainActivity.
        setActionBarLeftOnChickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showOrHideMenu();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        SPUtils.scanDefaultRecord(getActivity());
    }

    @Override
    public void onResume() {
        // The button highlight follows the stored preference (default "C"), while the temperature
        // text below follows RunningPool's unit.
        display(SPUtils.getStringPreference(getActivity(), "KEY_TEMPERATURE_UNIT", "C"));
        RecordInfo curRecordInfo = RunningPool.getInstance().getRecordInfo();
        if (curRecordInfo != null) {
            // Default records keep digits in their name: Integer.valueOf unboxes to setText(int),
            // which treats the number as a string resource id. A non-numeric name throws, the
            // exception is printed and the row keeps its old text; a null record also leaves the
            // row as it was.
            if (curRecordInfo.getDefault() == 1) {
                try {
                    mRecordTextView.setText(Integer.valueOf(curRecordInfo.getName()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mRecordTextView.setText(curRecordInfo.getName());
            }
        }

        //铃声
        RingInfo curRingInfo = RunningPool.getInstance().getRingInfo(getActivity());
        // With no ring selected the row is cleared, so text from an earlier ring does not remain.
        if (curRingInfo == null) {
            mRingTextView.setText("");
        } else {
            mRingTextView.setText(curRingInfo.getName());
        }
        int curItemTemperatureValue = RunningPool.getInstance().getTemperature(getActivity());
        // Any unit other than "C" is treated as Fahrenheit, and the suffix uses the stored letter;
        // for example, 30 with "F" shows centigradeToFahrenheit(30) followed by "°F".
        if (!"C".equals(RunningPool.getInstance().getTemUnix(getActivity()))) {
            curItemTemperatureValue = TemperatureUtils.centigradeToFahrenheit(curItemTemperatureValue);
        }

        mTemperatureTextView.setText(curItemTemperatureValue + "°" + RunningPool.getInstance().getTemUnix(getActivity()));
        mTimingTextView.setText(RunningPool.getInstance().getTimeToString(getActivity()));

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Applies to every click, unit taps included: the missing callback raises
        // NullPointerException with this message.
        Objects.requireNonNull(onSetItemChickCallBack, "SetFragment's OnSetItemChickCallBack is NULL");
        switch (v.getId()) {
            // Each row maps to a fixed key that the callback uses to open the matching settings
            // page.
            case R.id.set_record_item:
                onSetItemChickCallBack.startSetItem("SET_RECORD");
                break;
            case R.id.set_temperature_item:
                onSetItemChickCallBack.startSetItem("SET_TEMPERATURE");
                break;
            case R.id.set_ring_item:
                onSetItemChickCallBack.startSetItem("SET_RING");
                break;
            case R.id.set_timing_item:
                onSetItemChickCallBack.startSetItem("SET_TIME");
                break;
            case R.id.set_authorize_item:
                onSetItemChickCallBack.startSetItem("SET_AUTHORIZE");
                break;
            case R.id.set_unit_c:
                // Device path: if the BLE channel is not writable, a toast is shown and nothing
                // changes. Otherwise the broadcast carries 1 for Celsius, and the view stays as it
                // is until changeUnitSuccess(true).
                if (onCallbackResult != null) {
                    if (!BLEManager.getInstance().isChannelWriteEnable()) {
                        Toast.makeText(getActivity(), R.string.device_no_connect, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    System.out.println("lyq 收到改变单位的广播 1");
                    SetChangeBroadCast.sendSetBroadcast(getActivity(), "com.evsavo.project.UNIT_CHANGE", 1, false);
                } else {
                    System.out.println("lyq 收到改变单位的广播 1 onCallbackResult == null");
                    changeUnitView("C");
                    RunningPool.getInstance().setTemUnix(getActivity(), "C");
                    mTemperatureTextView.setText(RunningPool.getInstance().getTemperature(getActivity()) + "°C");
                    SetChangeBroadCast.sendSetBroadcast(getActivity(), "com.evsavo.project.UNIT_CHANGE", 0, false);
                }
                break;
            case R.id.set_unit_f:
                // Mirrors the Celsius case, using code 2 for Fahrenheit on the device path.
                if (onCallbackResult != null) {
                    if (!BLEManager.getInstance().isChannelWriteEnable()) {
                        Toast.makeText(getActivity(), R.string.device_no_connect, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SetChangeBroadCast.sendSetBroadcast(getActivity(), "com.evsavo.project.UNIT_CHANGE", 2, false);
                } else {
                    changeUnitView("F");
                    RunningPool.getInstance().setTemUnix(getActivity(), "F");
                    mTemperatureTextView.setText(TemperatureUtils.centigradeToFahrenheit(RunningPool.getInstance().getTemperature(getActivity())) + "°F");
                    SetChangeBroadCast.sendSetBroadcast(getActivity(), "com.evsavo.project.UNIT_CHANGE", 0, false);
                }
                break;
            // Toggles the menu, as the action bar's left listener does.
            case R.id.action_left_image:
                ((MainActivity) getActivity()).showOrHideMenu();
                break;
            default:
                break;
        }
    }

    /**
     * change Temperature Unit
     *
     * @param unit temperature unit
     */
    private void changeUnitView(String unit) {
        display(unit);
    }

    /**
     * display the selected temperature unit
     *
     * @param unit temperature Unit
     */
    private void display(String unit) {
        // Only exactly "C" selects Celsius; any other string, lowercase "c" included, selects
        // Fahrenheit.
        if (unit.equals("C")) {
            mUnitCView.setTextColor(Color.BLACK);
            mUnitCView.setBackgroundResource(R.drawable.unit_check_drawable);
            mUnitFView.setTextColor(getResources().getColor(R.color.color_app_normal));
            mUnitFView.setBackgroundResource(R.drawable.unit_no_check_drawable);
        } else {
            mUnitFView.setTextColor(Color.BLACK);
            mUnitFView.setBackgroundResource(R.drawable.unit_check_drawable);
            mUnitCView.setTextColor(getResources().getColor(R.color.color_app_normal));
            mUnitCView.setBackgroundResource(R.drawable.unit_no_check_drawable);
        }
    }

    @Override
    protected boolean isActionBar() {
        return true;
    }

    /**
     * Implemented by the host to open the page for "SET_RECORD", "SET_TEMPERATURE", "SET_RING",
     * "SET_TIME" or "SET_AUTHORIZE".
     */
    public interface OnSetItemChickCallBack {
        void startSetItem(String itemName);
    }

}
