/*
 * Pairs the app with a Bluetooth LE device through BLEManager. On open it takes an optional MAC
 * and name from the arguments, or else the stored device, and saves them as the bound device; a
 * passed MAC starts a scan at once. A scan starts a countdown, a spinner and a search. For each
 * found device it disconnects, connects 500 ms later and stops the search. On success it stores
 * the device, sends a CONNECT_SUCCESS broadcast and finishes the activity 300 ms later. A second,
 * global connect listener, registered in initView and removed in onDestroy, updates the Bluetooth
 * icon and can also close the screen. If the countdown ends first, the scan and spinner stop and a
 * failure dialog opens.
 */
package com.evsavo.project.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsavo.project.R;
import com.evsavo.project.app.MainApplication;
import com.evsavo.project.utils.SPUtils;
import com.evsavo.project.utils.ViewUtils;
import com.evsavo.project.widget.BleConnectFailDialog;
import com.evsavo.project.widget.CountDownTimerTextView;
import com.zalvelio.sportwatch.ble.BLEManager;
import com.zalvelio.sportwatch.ble.BluetoothLERequest;
import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.callback.OnBluetoothDeviceSearchListener;
import com.zalvelio.sportwatch.ble.outercallback.OnDeviceConnectListener;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.com.LogPrinter;

import java.util.Random;

/**
 * 配对界面
 */
public class PairFragment extends BaseFragment implements View.OnClickListener,
        CountDownTimerTextView.CountDownTimerListener, BleConnectFailDialog.ConnectFailListener {

    private View mScanProgressView;
    private TextView mBluetoothDeviceNameView;
    private Button scanBtn;
    private CountDownTimerTextView textView;

    /**
     * Chooses whether the search button stops or starts a scan; startScan sets it and stopScan
     * clears it.
     */
    private boolean isScaning = false;
    /**
     * Set in onDestroy so that connect callbacks arriving after the screen is gone neither bind a
     * device nor start a new scan.
     */
    private boolean isDetach = false;

    /**
     * True when the BLE channel was already writable when the screen opened. The global listener
     * then takes the first DEVICE_CONNECTED event only to clear this flag, instead of finishing
     * the activity.
     */
    private boolean isConnectEnter = false;

    private ImageView ble_state;

    /**
     * Put on the button by saveBindedDevice, so that while a device is bound a tap clears the
     * binding.
     */
    private View.OnClickListener unbindListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            unBindedDevice();
        }
    };

    /**
     * Put on the button by unBindedDevice, so that while nothing is bound a tap starts a scan; the
     * two listeners take turns as the binding changes.
     */
    private View.OnClickListener bindedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startScan();
        }
    };

    /**
     * 判断是否从蓝牙指示-点击连接时跳转过来
     */
    private String resultMac;
    /**
     * Device name from the arguments, or the stored name when no MAC was passed. It is compared
     * with one special device name to hide the name label and to pick the button text.
     */
    private String resultNAME;
    private Animation rotatoAnim;

    @Override
    protected void initView(View view) {
        // Keys BLE_MAC and BLE_NAME are read only when arguments exist; otherwise both fields stay
        // null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            resultMac = bundle.getString("BLE_MAC");
            resultNAME = bundle.getString("BLE_NAME");
        }
        // Reset because initView can run again on the same instance after the flag was set.
        isDetach = false;

        // Snapshot taken before any scan, so later connection events can tell whether the screen
        // opened while already connected.
        isConnectEnter = BLEManager.getInstance().isChannelWriteEnable();
        System.out.println("lyq-lyq isConnectEnter:" + isConnectEnter);

        ble_state = view.findViewById(R.id.ble_state);
        mScanProgressView = view.findViewById(R.id.bluetooth_scan_progress);
        mBluetoothDeviceNameView = view.findViewById(R.id.bluetooth_device_name);
        // For the special device name the name label is hidden, even though saveBindedDevice still
        // writes text into it.
        if (!TextUtils.isEmpty(resultNAME)) {
            if (resultNAME.equals("Emax273 Stand"))
                mBluetoothDeviceNameView.setVisibility(View.INVISIBLE);
        }

        scanBtn = view.findViewById(R.id.bluetooth_search_btn);
        textView = view.findViewById(R.id.cdttv);
        //*************** 初始化样式start **********
        // Opened without a device, the screen shows the stored one instead of storing none.
        if (TextUtils.isEmpty(resultMac)) {
            // resultNAME is replaced with the stored name, so the later checks of the special name
            // use the stored value.
            resultNAME = SPUtils.getBindedDeviceName(getActivity());
            saveBindedDevice(resultNAME, SPUtils.getBindedDevice(getActivity()));
        } else {
            saveBindedDevice(resultNAME, resultMac);
        }

        setActionBarLeftIcon(R.drawable.icon_actionbar_back);
        setActionBarMiddle(ViewUtils.getActionBarMiddleTextView(getActivity(), R.string.pair_actionbar_text));

        rotatoAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.search_rotato);

        // Removed again in onDestroy; until then connection events from anywhere in BLEManager
        // reach mOnDeviceConnectListener.
        BLEManager.getInstance().registerGlobalListener(mOnDeviceConnectListener);

        setActionBarLeftOnChickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // isScaning is still false here, so this call goes through onClick to startScan and scans
        // for the passed MAC at once.
        if (!TextUtils.isEmpty(resultMac)) {
            onClick(scanBtn);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // Nothing stored means no bound device: the button switches to search and any link is
        // dropped. This also runs when initView just saved an empty MAC.
        if (TextUtils.isEmpty(SPUtils.getBindedDevice(getActivity()))) {
            unBindedDevice();
        }

        // The spinner starts only while no channel is writable, and checkAnimState also requires a
        // stored MAC.
        if (!BLEManager.getInstance().isChannelWriteEnable()) {
            checkAnimState();
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_pair;
    }

    @Override
    protected boolean isActionBar() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first so that any pending connect callback sees the screen as gone; the global
        // listener and the search MAC are then cleared in BLEManager.
        isDetach = true;
        textView.canecel();
        BLEManager.getInstance().removeGlobalListener(mOnDeviceConnectListener);
        BLEManager.getInstance().clearSearchBleMac();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bluetooth_search_btn:
                System.out.println("connect- device 点击搜索按钮 是否要去搜索(false:去搜索):" + isScaning);
                // The same button toggles the scan, based on isScaning.
                if (isScaning) {
                    stopScan();
                } else {
                    startScan();
                }
                break;
            case R.id.action_left_image: {
                getActivity().onBackPressed();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 开始扫面
     */
    private void startScan() {
        // Clears the queued commands and starts the countdown (its end calls countDownTimerDo),
        // the spinner and the search. A known target MAC is handed to BLEManager and its name
        // shown. The button stays disabled until stopScan enables it again.
        BLEManager.getInstance().clearCmd();
        isScaning = true;
        textView.start(PairFragment.this);
        startAnim();
        BLEManager.getInstance().startSearch(searchListener);
        if (!TextUtils.isEmpty(resultMac)) {
            BLEManager.getInstance().setSearchBleMac(resultMac);
            if (!TextUtils.isEmpty(resultNAME)) {
                mBluetoothDeviceNameView.setText(resultNAME);
            }
        }
        scanBtn.setEnabled(false);
    }

    /**
     * Stores both values even when they are empty. The label shows the name, else the MAC, and
     * stays unchanged when both are empty.
     */
    private void saveBindedDevice(String name, String mac) {
        SPUtils.setBindedDevice(MainApplication.getInstance(), mac);
        SPUtils.setBindedDeviceName(MainApplication.getInstance(), name);
        if (TextUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(mac)) {
                mBluetoothDeviceNameView.setText(mac);
            }
        } else {
            mBluetoothDeviceNameView.setText(name);
        }

        // The button text depends on the resultNAME field, not on the name argument; with an empty
        // resultNAME the text is left as it was.
        if (!TextUtils.isEmpty(resultNAME)) {
            if (resultNAME.equals("Emax273 Stand"))
                scanBtn.setText(R.string.disconnect_text);
            else
                scanBtn.setText(R.string.pair_unbind_text);
        }
        // Whatever the values, the button now clears the binding on its next tap.
        scanBtn.setOnClickListener(unbindListener);
    }

    /**
     * Clears only the stored MAC, not the stored name, then turns the button back to search and
     * drops the link.
     */
    private void unBindedDevice() {
        SPUtils.setBindedDevice(getActivity(), "");
        mBluetoothDeviceNameView.setText("");
        scanBtn.setText(R.string.pair_search_text);
        scanBtn.setOnClickListener(bindedListener);
        BLEManager.getInstance().disconnect();
    }

    /**
     * deviceType travels in the DEVICE_TYPE extra: 1 from the isBBQDevice path, 3 from the
     * isBBQSingleX path. The 300 ms delay lets the code after this call, such as saveBindedDevice,
     * finish before the activity closes.
     */
    private void sendBroadCast(int deviceType) {
        //发出连接成功广播，300ms后关闭界面
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setAction("CONNECT_SUCCESS");
            intent.putExtra("DEVICE_TYPE", deviceType);
            getActivity().sendBroadcast(intent);
            System.out.println("lyq-lyq 发出连接成功广播");
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }, 300);
    }

    private OnBluetoothDeviceSearchListener searchListener = new OnBluetoothDeviceSearchListener() {

        @Override
        public void onSearch(int state, final BluetoothDeviceSearchResult result) {
            // 1: 发现设备, 2/3: 搜索结束
            switch (state) {
                // Each found result schedules its own disconnect and a connect 500 ms later; the
                // search is stopped only after the connect call inside that delayed runnable.
                case OnBluetoothDeviceSearchListener.SEARCHING_PERFORM:

                    if (result != null) {
                        BLEManager.getInstance().disconnect();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BLEManager.getInstance().connect(result, new OnDeviceConnectListener() {
                                    @Override
                                    public void onConnect(int status, final BluetoothDeviceSearchResult deviceResult) {
                                        System.out.println("lyq-lyq 连接设备-监听器回调(PairFragment)"
                                                + " state:" + status + ",device:"
                                                + (deviceResult != null ? deviceResult.getDevice().getName() : null)
                                                + ",isDetach:" + isDetach);
                                        // Binding happens only on status 0, with a result, while
                                        // the fragment is still alive. Any other outcome on a live
                                        // fragment disconnects and scans again.
                                        if (status == OnDeviceConnectListener.DEVICE_CONNECTED && deviceResult != null && isDetach == false) {//连接成功
                                            // Devices accepted by isBBQDevice are bound right
                                            // away, then the scan stops and broadcast type 1 goes
                                            // out.
                                            if (BLEManager.isBBQDevice(deviceResult)) {
                                                saveBindedDevice(deviceResult.getName(), deviceResult.getDevice().getAddress());
                                                stopScan();
                                                sendBroadCast(1);
                                            } else if (BLEManager.isBBQSingleX(deviceResult)) {
                                                System.out.println("lyq-lyq 发出命令-获取设备ID");
                                                BluetoothLERequest.GetDeviceID(new OnBleRequestCallback<String>() {
                                                    @Override
                                                    public void onCallback(int state, String data) {
                                                        System.out.println("lyq-lyq 发出命令-获取设备ID-status:" + state);
                                                        if (!TextUtils.isEmpty(data)) {
                                                            System.out.println("lyq-- connect-- GetDeviceID:" + data + ",SPUtils-DeviceID:" + SPUtils.getDeviceID(MainApplication.getInstance()));
                                                        }
                                                        // A failed request or an empty ID ends this path
                                                        // with no binding and no rescan; the countdown still
                                                        // runs.
                                                        if (state == OnBleRequestCallback.STATUS_SUCEESS && !TextUtils.isEmpty(data)) {
                                                            //获取到设备数据
                                                            if (data.equals(SPUtils.getDeviceID(MainApplication.getInstance()))) {
                                                                sendBroadCast(3);
                                                                saveBindedDevice(deviceResult.getName(), deviceResult.getDevice().getAddress());
                                                                Toast.makeText(getActivity(), getResources().getString(R.string.bind_success), Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                // Each nextInt(0xff) returns 0 to 254, cast to a
                                                                // byte, giving six bytes for the new ID.
                                                                Random random = new Random();
                                                                byte[] deviceID = new byte[6];
                                                                deviceID[0] = (byte) random.nextInt(0xff);
                                                                deviceID[1] = (byte) random.nextInt(0xff);
                                                                deviceID[2] = (byte) random.nextInt(0xff);
                                                                deviceID[3] = (byte) random.nextInt(0xff);
                                                                deviceID[4] = (byte) random.nextInt(0xff);
                                                                deviceID[5] = (byte) random.nextInt(0xff);

                                                                System.out.println("lyq-lyq 发出命令-设置设备ID");
                                                                BluetoothLERequest.SetDeviceID(1, true, deviceID, new OnBleRequestCallback<Boolean>() {
                                                                    @Override
                                                                    public void onCallback(int state, Boolean aBoolean) {
                                                                        System.out.println("lyq-lyq 发出命令-设置设备ID-status:" + state);
                                                                        System.out.println("lyq-- connect-- SetDeviceID status:" + state + ",result:" + aBoolean);
                                                                        if (state == OnBleRequestCallback.STATUS_SUCEESS) {
                                                                            if (aBoolean) {
                                                                                sendBroadCast(3);
                                                                                // The new ID is stored only after the device
                                                                                // confirms it, so the next GetDeviceID comparison
                                                                                // matches the stored value.
                                                                                String deviceId = BleUtils.byteArrayToString(deviceID, deviceID.length);
                                                                                SPUtils.setDeviceID(MainApplication.getInstance(), deviceId);
                                                                                saveBindedDevice(deviceResult.getName(), deviceResult.getDevice().getAddress());
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                });

                                            }
                                        } else if (!isDetach) {
                                            // A failed connect on a live screen drops the link and
                                            // starts a new scan, which also restarts the
                                            // countdown.
                                            BLEManager.getInstance().disconnect();
                                            startScan();
                                        }
                                    }
                                });
                                LogPrinter.i("connect- device 发起连接设备后 停止蓝牙搜索");
                                BLEManager.getInstance().stopSearch();
                            }
                        }, 500);


                    }

                    break;
                // A finished or cancelled search re-enables the button, but stopScan leaves the
                // spinner and the countdown running.
                case OnBluetoothDeviceSearchListener.SEARCHING_DONE:
                case OnBluetoothDeviceSearchListener.SEARCHING_CANCEL:
                    stopScan();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Stops only the search and the button state; stopAnim is called separately, by
     * countDownTimerDo.
     */
    private void stopScan() {
        isScaning = false;
        BLEManager.getInstance().stopSearch();
        scanBtn.setEnabled(true);
    }

    private OnDeviceConnectListener mOnDeviceConnectListener = new OnDeviceConnectListener() {
        @Override
        public void onConnect(int status, BluetoothDeviceSearchResult result) {
            System.out.println("lyq-lyq PairFragment state:" + status + ",ConnectedType:" +
                    BLEManager.getInstance().getConnectedType() + ",isConnectEnter:" + isConnectEnter);
            // Connection events with connected type 3 are ignored entirely, so the icon and the
            // screen stay as they are.
            if (BLEManager.getInstance().getConnectedType() == 3) {
                return;
            }

            if (status == OnDeviceConnectListener.DEVICE_CONNECTED) {
                // For example, a screen opened while connected has isConnectEnter true: the first
                // DEVICE_CONNECTED event only clears it, and a later one stops the scan and
                // finishes the activity.
                if (!isConnectEnter) {
                    stopScan();
                    getActivity().finish();
                } else {
                    isConnectEnter = false;
                }
                ble_state.setImageResource(R.drawable.icon_bluetooth_green);
            } else {
                ble_state.setImageResource(R.drawable.icon_bluetooth);
                checkAnimState();
            }
        }
    };

    /**
     * 检查动画状态
     */
    private void checkAnimState() {
        if (!TextUtils.isEmpty(SPUtils.getBindedDevice(getActivity()))) {
            startAnim();
        }
    }

    private void startAnim() {
        // The flag keeps a running rotation from being restarted; stopAnim clears it.
        if (!isAnimationing) {
            mScanProgressView.setVisibility(View.VISIBLE);
            mScanProgressView.startAnimation(rotatoAnim);
            isAnimationing = true;
        }
    }

    private void stopAnim() {
        isAnimationing = false;
        mScanProgressView.setVisibility(View.INVISIBLE);
        mScanProgressView.clearAnimation();
    }

    private boolean isAnimationing = false;

    @Override
    public void countDownTimerDo() {

        // Runs when the countdown ends. The dialog opens only while the activity exists and is not
        // finishing, and any exception from showing it is printed rather than thrown.
        stopAnim();
        stopScan();
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                new BleConnectFailDialog(getActivity(), R.style.dialog_style, this).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void connectFail() {
        // The dialog reports failure here; only the countdown text is reset to 20s, and no new
        // scan starts.
        textView.setText("20s");
    }
}
