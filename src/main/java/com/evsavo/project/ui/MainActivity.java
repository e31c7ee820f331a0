/*
 * Hosts the app's five content screens in one container plus a sliding side menu, and switches
 * screens by showing one fragment and hiding the rest. On creation it loads the current record
 * into RunningPool, builds the fragments and menu, asks for runtime permissions, and registers two
 * in-app broadcast receivers and a global BLE connection listener. The BLE listener and the
 * CONNECT_SUCCESS receiver both feed initBle, which either wires unit-change callbacks between
 * HomeFragment and SetFragment or registers a low-power alert that opens TaskCompletedActivity.
 * onDestroy unregisters the receivers and tears down the BLE manager.
 */
package com.evsavo.project.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.evsavo.project.R;
import com.evsavo.project.bean.RecordInfo;
import com.evsavo.project.ui.fragment.HomeFragment;
import com.evsavo.project.ui.fragment.IssuesFragment;
import com.evsavo.project.ui.fragment.MenuFragment;
import com.evsavo.project.ui.fragment.ModelListFragment;
import com.evsavo.project.ui.fragment.SetFragment;
import com.evsavo.project.ui.fragment.TakePhotoFragment;
import com.evsavo.project.utils.FragmentUtils;
import com.evsavo.project.utils.RunningPool;
import com.evsavo.project.utils.SPUtils;
import com.zalvelio.sportwatch.ble.BLEManager;
import com.zalvelio.sportwatch.ble.BluetoothLERequest;
import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.callback.OnCallbackResult;
import com.zalvelio.sportwatch.ble.outercallback.OnDeviceConnectListener;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SlidingFragmentActivity implements MenuFragment.OnMenuSelectCallBack,
        SetFragment.OnSetItemChickCallBack {

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * never exits.
     */
    private long mcurTime;
    private HomeFragment mHomeFragment;
    private TakePhotoFragment mTakePhotoFragment;
    private SetFragment mSetFragment;
    private ModelListFragment modelListFragment;
    private MenuFragment mMenuFragment;
    private IssuesFragment mIssuesFragment;

    private broadCastConnect receiverConnect;
    /**
     * Action that broadCastConnect listens for; the sender must use this same string.
     */
    private String actionConnect = "CONNECT_SUCCESS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragments are not restored after a recreate: initHome and initMenu add them anew,
        // with their callbacks, and restored copies would lie under them.
        super.onCreate(null);
        RunningPool.getInstance().initRingtone(this);
        initData();
        initHome();
        initMenu();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both the result and any error are ignored, so the activity carries on whether or not
            // the permissions are granted.
            new RxPermissions(this)
                    .request(Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CAMERA)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                        }
                    });
        }

        // 添加后台任务广播
        IntentFilter filter = new IntentFilter("ACTION_TASK_DONE");
        // From Android 13 an exported flag must be given, and RECEIVER_NOT_EXPORTED accepts only
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        registerConnect();

        // Fires for each connection event. Only DEVICE_CONNECTED with a non-null device reaches
        // initBle; every other status is ignored.
        BLEManager.getInstance().registerGlobalListener(new OnDeviceConnectListener() {
            @Override
            public void onConnect(int status, BluetoothDeviceSearchResult bluetoothDevice) {
                switch (status) {
                    case OnDeviceConnectListener.DEVICE_CONNECTED:
                        if (bluetoothDevice == null) {
                            return;
                        }
                        System.out.println("lyq-lyq 蓝牙连接回调状态-全局监听(MainActivity):" + status);
                        boolean bbqSingleX = BLEManager.isBBQSingleX(bluetoothDevice);
                        initBle(bbqSingleX);
                        break;
                }
            }
        });
    }

    /**
     * Called again on each connect, so the callbacks are replaced each time. For a device that is
     * not single-X, it registers the low-power alert and clears SetFragment's unit-change hook.
     * For a single-X device, it links the two fragments in both directions: HomeFragment's
     * unit-change result reaches SetFragment, and SetFragment's unit change triggers a
     * HomeFragment refresh.
     */
    private void initBle(boolean isSingleX) {
        if (!isSingleX) {
            BluetoothLERequest.regLowPower(new OnBleRequestCallback<Boolean>() {
                @Override
                public void onCallback(int status, Boolean obj) {
                    // The alert reuses the completion screen, so it also rings until it is
                    // dismissed.
                    Intent intent = new Intent(MainActivity.this, TaskCompletedActivity.class);
                    intent.putExtra(TaskCompletedActivity.SHOW_TEXT, getResources().getString(R.string.main_low_power));
                    MainActivity.this.startActivity(intent);

                }
            });
            if (mSetFragment != null) {
                mSetFragment.setChangeUnit(null);
            }
        } else {
            if (mHomeFragment != null) {
                mHomeFragment.setChangeUintListener(new OnBleRequestCallback() {
                    @Override
                    public void onCallback(int status, Object obj) {
                        // Status 1 counts as success; any other value is reported to SetFragment
                        // as a failure.
                        if (status == 1) {
                            mSetFragment.changeUnitSuccess(true);
                        } else {
                            mSetFragment.changeUnitSuccess(false);
                        }
                    }
                });
            }
            if (mSetFragment != null) {
                mSetFragment.setChangeUnit(new OnCallbackResult() {
                    @Override
                    public void onResult(Object obj) {
                        if (mHomeFragment != null) {
                            mHomeFragment.updateUnit();
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives ACTION_TASK_DONE, which TaskCompletedActivity broadcasts from finish(), and asks
     * HomeFragment to run its task-stop check.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mHomeFragment != null) {
                mHomeFragment.taskStopCheck();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The BLE manager is a singleton, so tearing it down here ends BLE work for the whole app
        // when this activity goes away.
        BLEManager.getInstance().destory();
        if (receiver != null)
            this.unregisterReceiver(receiver);
        if (receiverConnect != null) {
            this.unregisterReceiver(receiverConnect);

        }
    }


    private void registerConnect() {
        receiverConnect = new broadCastConnect();
        IntentFilter filter01 = new IntentFilter();
        filter01.addAction(actionConnect);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiverConnect, filter01, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiverConnect, filter01);
        }
    }


    private class broadCastConnect extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("lyq-lyq 收到连接成功广播");
            // If DEVICE_TYPE is missing it falls back to -1, which is treated as not single-X.
            if (intent.getAction().equals(actionConnect)) {
                int deviceType = intent.getIntExtra("DEVICE_TYPE", -1);
                System.out.println("connect- device 发送协议后连接成功 设备类型:" + deviceType);

                boolean singleX = false;
                // 3 identifies the single-X device type
                if (deviceType == 3) {
                    singleX = true;
                }
                initBle(singleX);
            }
        }
    }

    /**
     * The null checks make sure each fragment is created only once per activity instance. All five
     * are added to layout_content in one transaction and four are hidden, so only HomeFragment is
     * visible at first. onMenuSelect relies on all five already being added when it shows or hides
     * them.
     */
    private void initHome() {
        setContentView(R.layout.activity_main);
        if (mHomeFragment == null) {
            mHomeFragment = new HomeFragment();
        }
        if (mTakePhotoFragment == null) {
            mTakePhotoFragment = new TakePhotoFragment();
        }
        if (mSetFragment == null) {
            mSetFragment = new SetFragment();
            mSetFragment.setOnSetItemChickCallBack(this);
        }
        if (modelListFragment == null) {
            modelListFragment = new ModelListFragment();
            // Picking a model opens ItemActivity on the support item, with the chosen model passed
            // as device_model.
            modelListFragment.setOnSetItemChickCallBack(new ModelListFragment.OnSetItemClickCallBack() {
                @Override
                public void setItem(String setItem) {
                    Intent intent = new Intent(MainActivity.this, ItemActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("KEY_SET_ITEM", "SET_SURPPORT");
                    intent.putExtra("device_model", setItem);
                    startActivity(intent);
                }
            });
        }
        if (mIssuesFragment == null) {
            mIssuesFragment = new IssuesFragment();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.layout_content, mHomeFragment);
        transaction.add(R.id.layout_content, mTakePhotoFragment);
        transaction.add(R.id.layout_content, mSetFragment);
        transaction.add(R.id.layout_content, modelListFragment);
        transaction.add(R.id.layout_content, mIssuesFragment);
        transaction.hide(mTakePhotoFragment);
        transaction.hide(mSetFragment);
        transaction.hide(modelListFragment);
        transaction.hide(mIssuesFragment);
        transaction.commit();
    }

    private void initMenu() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Sets the menu layout behind the main content; MenuFragment reports selections back
        // through onMenuSelect.
        setBehindContentView(R.layout.activity_menu);
        if (mMenuFragment == null) {
            mMenuFragment = new MenuFragment();
        }
        mMenuFragment.setOnMenuSelectCallBack(this);
        FragmentUtils.addFragment(getSupportFragmentManager(), mMenuFragment, R.id.layout_menu,
                false, null);

        getSlidingMenu().setFadeDegree(0.35f);
        // The menu covers three quarters of the screen width, for example 1080 * 3 / 4 = 810
        // pixels. The multiply comes before the integer division so less precision is lost.
        getSlidingMenu().setBehindWidth(metrics.widthPixels * 3 / 4);

    }

    /**
     * Ensures RunningPool always holds a current record. When none is stored, a default list is
     * built and its first entry is saved as current. This relies on setupRecordList filling the
     * empty list with at least one entry.
     */
    private void initData() {
        SPUtils.scanDefaultRecord(getApplicationContext());
        RecordInfo recordInfo = SPUtils.getCurRecordInfo(this);
        if (recordInfo == null) {
            List<RecordInfo> mList = new ArrayList<>();
            SPUtils.setupRecordList(getApplicationContext(), mList);
            recordInfo = mList.get(0);
            SPUtils.setCurRecordInfo(getBaseContext(), recordInfo);
        }
        RunningPool.getInstance().setRecordInfo(recordInfo);
    }

    /**
     * The back key first closes an open menu. Otherwise it needs two presses less than 2000 ms
     * apart: a press at 10,000 ms records the time and shows a toast, and a second press at 11,500
     * ms (1,500 ms later) closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().showContent();
        } else {
            Log.d("bbq", "back");
            if ((System.currentTimeMillis() - mcurTime) < 2000) {
                super.onBackPressed();
            } else {
                Toast.makeText(this, R.string.once_again_back, Toast.LENGTH_SHORT).show();
                mcurTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Each known menu id shows exactly one of the five fragments and hides the other four. An
     * unknown id commits an empty transaction and still toggles the menu.
     */
    @Override
    public void onMenuSelect(int menuId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (menuId) {
            case R.id.menu_takePhone:
                transaction.hide(mHomeFragment);
                transaction.show(mTakePhotoFragment);
                // Refreshes the photo screen in the same step that makes it visible.
                mTakePhotoFragment.updateTem();
                transaction.hide(mSetFragment);
                transaction.hide(modelListFragment);
                transaction.hide(mIssuesFragment);
                break;
            case R.id.menu_home:
                transaction.show(mHomeFragment);
                transaction.hide(mTakePhotoFragment);
                transaction.hide(mSetFragment);
                transaction.hide(modelListFragment);
                transaction.hide(mIssuesFragment);
                break;
            case R.id.menu_set:
                transaction.hide(mHomeFragment);
                transaction.hide(mTakePhotoFragment);
                transaction.show(mSetFragment);
                transaction.hide(modelListFragment);
                transaction.hide(mIssuesFragment);
                break;
            case R.id.menu_issues:
                transaction.hide(mHomeFragment);
                transaction.hide(mTakePhotoFragment);
                transaction.hide(mSetFragment);
                transaction.hide(modelListFragment);
                transaction.show(mIssuesFragment);
                break;
            case R.id.menu_support:
                transaction.hide(mHomeFragment);
                transaction.hide(mTakePhotoFragment);
                transaction.hide(mSetFragment);
                transaction.show(modelListFragment);
                transaction.hide(mIssuesFragment);
                break;
        }
        transaction.commit();
        // A selection comes from the open menu, so this toggle closes it and reveals the chosen
        // screen.
        showOrHideMenu();
    }

    public void showOrHideMenu() {
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().showContent();
        } else {
            getSlidingMenu().showMenu();
        }
    }

    /**
     * Settings rows open ItemActivity with the chosen item key; ItemActivity decides what the key
     * selects.
     */
    @Override
    public void startSetItem(String setItem) {
        Intent intent = new Intent(this, ItemActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("KEY_SET_ITEM", setItem);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while TakePhotoFragment reports that it is waiting for one.
        if (mTakePhotoFragment.isActivityResult()) {
            mTakePhotoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }


}
