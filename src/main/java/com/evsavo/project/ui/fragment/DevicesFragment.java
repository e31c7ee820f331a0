/*
 * Lists nearby Bluetooth LE devices found by a scan and opens PairActivity for the tapped one,
 * passing its address and name as the BLE_MAC and BLE_NAME extras. initView sets up the list and
 * the action bar, then starts a scan. searchListener fills searchDeviceLst, which the adapter
 * reads, and it stops the scan when the scan finishes or is cancelled. A pull-to-refresh or the
 * search button calls clearSearchBleMac and scans again, and the second right button unbinds the
 * stored device. onDestroy stops scanning and calls clearSearchBleMac.
 */
package com.evsavo.project.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evsavo.project.R;
import com.evsavo.project.ui.PairActivity;
import com.evsavo.project.utils.SPUtils;
import com.evsavo.project.utils.ViewUtils;
import com.zalvelio.sportwatch.ble.BLEManager;
import com.zalvelio.sportwatch.ble.BluetoothLERequest;
import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.callback.OnBluetoothDeviceSearchListener;
import com.zalvelio.sportwatch.com.LogPrinter;

import java.util.ArrayList;
import java.util.List;

public class DevicesFragment extends BaseFragment {
	private DeviceAdapter adapter=null;
	private ListView lv;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Time in milliseconds of the last scan started by pull-to-refresh. Its starting value of 0
	 * lets the first pull scan at once.
	 */
	private long startTime=0;
	@Override
	protected void initView(View fragment) { 
		lv = fragment.findViewById(R.id.devices_list);
		swipeRefreshLayout = fragment.findViewById(R.id.swipeRefreshLayout);
        adapter=new DeviceAdapter(getActivity());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position indexes searchDeviceLst directly, the same list the adapter
				// displays.
				if(searchDeviceLst!=null && searchDeviceLst.size()>0){
					LogPrinter.i("connect- device 点击设备离开设备列表页 停止蓝牙搜索");
					// The scan is stopped before the pairing screen opens.
					stopScan();

					BluetoothDeviceSearchResult result=searchDeviceLst.get(position);
					Intent intent = new Intent(getActivity(),
							PairActivity.class);
					intent.putExtra("BLE_MAC",result.getDevice().getAddress());
					intent.putExtra("BLE_NAME",result.getDevice().getName());
					startActivity(intent);

				}

			}
		});

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is hidden at once, so the scan shows no refresh progress.
				swipeRefreshLayout.setRefreshing(false);
				long currentTime= System.currentTimeMillis();
				// rescan at most once every 5 seconds
				if(currentTime-startTime>=5*1000) {
					// With startTime at 10000, a pull at 13000 (3 s later) is ignored, while a
					// pull at 15000 starts a scan and moves startTime to 15000.
					startTime=currentTime;
					BLEManager.getInstance().clearSearchBleMac();
					startScan();
				}
			}
		});

		setActionBarLeftIcon(R.drawable.icon_actionbar_back);
		setActionBarMiddle(ViewUtils.getActionBarMiddleTextView(getActivity(),
				R.string.device_text));
		setActionBarLeftOnChickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});


		setActionBarRight(ViewUtils.getActionBarMiddleImageView(getActivity(), R.drawable.ble_search));
		setActionBarRightOnChickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The search button has no time limit, unlike pull-to-refresh.
				BLEManager.getInstance().clearSearchBleMac();
				startScan();
			}
		});

		setActionBarRightD(ViewUtils.getActionBarMiddleImageView(getActivity(), R.drawable.unbond));
		setActionBarRightDOnChickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				unBindedDevice();
			}
		});

		// A scan starts every time the view is built.
		startScan();
	}


	//解除绑定设备
	private void unBindedDevice() {
		System.out.println("dev-dev 发出解除绑定命令 设备类型:"+BLEManager.getInstance().getConnectedType());
		// When the connected type is 3, unbinding needs a stored bound address; if there is none,
		// a toast says so and the method returns with nothing changed. For any other type, the
		// stored address is cleared and the manager disconnects directly.
		if(BLEManager.getInstance().getConnectedType()==3) {
			if(TextUtils.isEmpty(SPUtils.getBindedDevice(getActivity()))){
				Toast.makeText(getActivity(),getResources().getString(R.string.no_need_bind),Toast.LENGTH_SHORT).show();
				return;
			}
			// The stored address and name are cleared right after the request is issued, without
			// waiting for the device's reply.
			unBindedDeviceWithSingleX();
			SPUtils.setBindedDevice(getActivity(),"");
			SPUtils.setBindedDeviceName(getActivity(),"");
		}else{
			SPUtils.setBindedDevice(getActivity(),"");
			BLEManager.getInstance().disconnect();
		}
		BLEManager.getInstance().clearSearchBleMac();
		Toast.makeText(getActivity(),getResources().getString(R.string.pair_unbind_text),Toast.LENGTH_SHORT).show();
	}


	//解除绑定设备
	private void unBindedDeviceWithSingleX(){
		// The request goes out only while isChannelWriteEnable is true; otherwise nothing is sent
		// and this method does not disconnect.
		if(BLEManager.getInstance().isChannelWriteEnable()){
			BluetoothLERequest.UnbondDevice(new OnBleRequestCallback<Boolean>() {
				@Override
				public void onCallback(int status, Boolean o) {
					System.out.println("dev-dev 解除绑定命令-status:" + status);
					// Disconnects whatever status the reply carries.
					BLEManager.getInstance().disconnect();
				}
			});
		}
	}



	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	/**
	 * Keeps a row's two text views so that recycled rows skip the findViewById calls.
	 */
	private class ViewHolder {
		TextView textViewName;
		TextView textViewMac;
		void init(View view){
			this.textViewName = view.findViewById(R.id.tv_dev_name);
			this.textViewMac = view.findViewById(R.id.tv_dev_mac);
		}
	}

	private class DeviceAdapter extends BaseAdapter {
		private Context mContext;

		public DeviceAdapter(Context context) {
			mContext = context;
		}
		@Override
		public int getCount() {
			return searchDeviceLst.size();
		}

		@Override
		public Object getItem(int position) {
			return searchDeviceLst.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means there is no row to reuse, so one is inflated and its holder
			// is stored as the tag for later reuse.
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_pair,parent,false);
				holder = new ViewHolder();
				holder.init(convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.textViewName.setText(searchDeviceLst.get(position).getName());
			holder.textViewMac.setText(searchDeviceLst.get(position).getDevice().getAddress());
			return convertView;
		}
	}


	/**
	 * Scan results in the order they were found, one per device address. The list is emptied when
	 * a scan reports SEARCHING_READY.
	 */
	private List<BluetoothDeviceSearchResult> searchDeviceLst=new ArrayList<>();
	/**
	 * 蓝牙设备搜索回调
	 */
	private OnBluetoothDeviceSearchListener searchListener = new OnBluetoothDeviceSearchListener() {
		@Override
		public void onSearch(int flag, BluetoothDeviceSearchResult obj) {

			switch (flag){
				case OnBluetoothDeviceSearchListener.SEARCHING_READY://开始扫描
					searchDeviceLst.clear();
					if(adapter!=null)
						adapter.notifyDataSetChanged();
					break;
				case OnBluetoothDeviceSearchListener.SEARCHING_PERFORM://扫描到设备
					if(obj!=null) {
						boolean pre=false;
						// A result whose address is already listed is not added again, so a device
						// that advertises repeatedly keeps a single row.
						for(int i=0;i<searchDeviceLst.size();i++){
							if(searchDeviceLst.get(i).getDevice().getAddress().equals(obj.getDevice().getAddress())){
								pre=true;
							}
						}
						if(!pre) {
							// One advertised name is swapped for a display name before the result
							// is stored.
							if("Emax273 Stand".equals(obj.getName())){
								obj.setName("SmartThermo");
							}
							searchDeviceLst.add(obj);
						}

						if(adapter!=null)
							adapter.notifyDataSetChanged();
					}
					break;

				// SEARCHING_DONE falls through to SEARCHING_CANCEL, so both stop the scan.
				case OnBluetoothDeviceSearchListener.SEARCHING_DONE://扫描结束

				case OnBluetoothDeviceSearchListener.SEARCHING_CANCEL:
					LogPrinter.i("connect- device 搜索接口回调 SEARCHING_DONE状态 停止蓝牙搜索");
					stopScan();
					break;
				default:
					break;
			}
		}
	};


	private void startScan(){
		LogPrinter.i("dev-dev DevicesFragment-startSearch");
		BLEManager.getInstance().startSearch(searchListener);
	}
	private void stopScan(){
		BLEManager.getInstance().stopSearch();
	}

	@Override
	protected boolean isActionBar() {
		return true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_devices;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogPrinter.i("connect- device 设备列表页onDestroy 停止蓝牙搜索");
		stopScan();
		BLEManager.getInstance().clearSearchBleMac();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
