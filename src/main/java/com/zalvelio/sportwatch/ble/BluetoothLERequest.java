/*
 * Static entry points that each build one watch action, attach the caller's callback to it and
 * hand it to the BLEManager singleton, so results come back only through that callback. Every
 * method but regLowPower submits through writeToWatch; regLowPower alone uses regToWatch. start
 * and initDeviceSet chain three requests. Each next request is issued from inside the previous
 * one's callback, and only when that one reported STATUS_SUCEESS. Any failure status is passed to
 * the caller with a null payload.
 */
package com.zalvelio.sportwatch.ble;

import com.zalvelio.sportwatch.ble.action.entity.RidHolder;
import com.zalvelio.sportwatch.ble.action.entity.TempHolder;
import com.zalvelio.sportwatch.ble.action.impl.AlertSet;
import com.zalvelio.sportwatch.ble.action.impl.ChangeUnit;
import com.zalvelio.sportwatch.ble.action.impl.LowPower;
import com.zalvelio.sportwatch.ble.action.impl.ReadIdAction;
import com.zalvelio.sportwatch.ble.action.impl.SendCommand;
import com.zalvelio.sportwatch.ble.action.impl.SendTemp;
import com.zalvelio.sportwatch.ble.action.probe.impl.GetDeviceID;
import com.zalvelio.sportwatch.ble.action.probe.impl.SetAlarmUp;
import com.zalvelio.sportwatch.ble.action.probe.impl.SetDeviceIDAction;
import com.zalvelio.sportwatch.ble.action.probe.impl.UnBondAction;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

public class BluetoothLERequest {

	/**
	 * Both start and initDeviceSet begin with this request.
	 */
	public static void sendCommend(OnBleRequestCallback<Boolean> callback) {
		SendCommand sendCommand = SendCommand.newInstance();
		sendCommand.setOnBleRequestCallback(callback);
		BLEManager.getInstance().writeToWatch(sendCommand);  
	}
	
	public static void changeUnit(boolean isCTemp, int lowValue, OnBleRequestCallback<Boolean> callback) {
		ChangeUnit changeUnit = ChangeUnit.newInstance(isCTemp, lowValue);
		changeUnit.setOnBleRequestCallback(callback);
		BLEManager.getInstance().writeToWatch(changeUnit);  
	}
	
	public static void alertSet(int lowValue, OnBleRequestCallback<Boolean> callback) {
		AlertSet alertSet = AlertSet.newInstance(lowValue);
		alertSet.setOnBleRequestCallback(callback);
		BLEManager.getInstance().writeToWatch(alertSet);
	}
	
	/**
	 * The only request here whose callback carries a TempHolder rather than a Boolean.
	 */
	public static void sendTemp(OnBleRequestCallback<TempHolder> callback) {
		SendTemp action = SendTemp.newInstance();
		action.setOnBleRequestCallback(callback);
		BLEManager.getInstance().writeToWatch(action);
	}
	
	public static void regLowPower(OnBleRequestCallback<Boolean> callback) {
		LowPower action = LowPower.newInstance();
		action.setOnBleRequestCallback(callback);
		BLEManager.getInstance().regToWatch(action);
	}
	
	public static void readId(OnBleRequestCallback<RidHolder> callback) {
		ReadIdAction action = ReadIdAction.newInstance();
		action.setOnBleRequestCallback(callback);
		BLEManager.getInstance().writeToWatch(action); 
	}

public static void SetDeviceID(int ver,boolean isBind,byte[] deviceIDs,OnBleRequestCallback<Boolean> callback) {
	
	System.out.println("jdoe cmd SetDeviceID");
	SetDeviceIDAction action = SetDeviceIDAction.newInstance(ver,isBind,deviceIDs);
	action.setOnBleRequestCallback(callback);
	BLEManager.getInstance().writeToWatch(action);
}

public static void UnbondDevice(OnBleRequestCallback<Boolean> callback) {
	
	System.out.println("jdoe cmd UnbondDevice");
	UnBondAction action = UnBondAction.newInstance();
	action.setOnBleRequestCallback(callback);
	BLEManager.getInstance().writeToWatch(action);
	
}

public static void GetDeviceID(OnBleRequestCallback<String> callback) {
	
	System.out.println("jdoe cmd GetDeviceID");
	GetDeviceID action = GetDeviceID.newInstance();
	action.setOnBleRequestCallback(callback);
	BLEManager.getInstance().writeToWatch(action);
	
}

/**
 * The action.impl ChangeUnit is imported, so this probe variant has to be named in full. isC is
 * narrowed to a byte, so a value like 257 would be sent as 1.
 */
public static void ChangeUnit(int isC,OnBleRequestCallback<Boolean> callback) {
	
	System.out.println("jdoe cmd ChangeUnit");
	com.zalvelio.sportwatch.ble.action.probe.impl.ChangeUnit action = com.zalvelio.sportwatch.ble.action.probe.impl.ChangeUnit.newInstance((byte)isC);
	action.setOnBleRequestCallback(callback);
	BLEManager.getInstance().writeToWatch(action);
	
}

public static void SetAlarmUp(int temperature, OnBleRequestCallback<Boolean> callback) {
	
	System.out.println("jdoe cmd SetAlarmUp");
	SetAlarmUp action = SetAlarmUp.newInstance(temperature);
	action.setOnBleRequestCallback(callback);
	BLEManager.getInstance().writeToWatch(action);

}


	/**
	 * Runs sendCommend, then changeUnit, then alertSet, each gated on the previous one succeeding.
	 * sendTemp is issued as soon as changeUnit is queued, without waiting for changeUnit's
	 * callback. On success, the caller's TempHolder result comes only from sendTemp.
	 */
	public static void start(final boolean isCTemp, final int value, final OnBleRequestCallback<TempHolder> callback) {
		sendCommend(new OnBleRequestCallback<Boolean>() {

			@Override
			public void onCallback(int ret, Boolean t) {
				if (ret == OnBleRequestCallback.STATUS_SUCEESS) {
					changeUnit(isCTemp, value, new OnBleRequestCallback<Boolean>() {

						@Override
						public void onCallback(int ret, Boolean t) {
							if (ret == OnBleRequestCallback.STATUS_SUCEESS) {
								alertSet(value, new OnBleRequestCallback<Boolean>() {

									@Override
									public void onCallback(int ret, Boolean t) {
										// Success is not forwarded here; on this path the caller
										// hears about success only through sendTemp.
										if (ret != OnBleRequestCallback.STATUS_SUCEESS && callback != null) {
											callback.onCallback(ret, null);
										}
									}
								});
							} else if (callback != null) {
								callback.onCallback(ret, null);
							}
						}
					});
					// The caller's own callback goes straight to sendTemp, so the same callback
					// may be invoked both by sendTemp and by a failing changeUnit or alertSet
					// step.
					sendTemp(callback);
				} else if (callback != null) {
					callback.onCallback(ret, null);
				}
			}
		});
		
	}
	
	/**
	 * Same sendCommend, changeUnit, alertSet chain as start but without sendTemp. The final
	 * alertSet status is forwarded whether it succeeded or failed, and every path hands the caller
	 * a null TempHolder.
	 */
	public static void initDeviceSet(final boolean isCTemp, final int value, final OnBleRequestCallback<TempHolder> callback) {
		sendCommend(new OnBleRequestCallback<Boolean>() {

			@Override
			public void onCallback(int ret, Boolean t) {
				if (ret == OnBleRequestCallback.STATUS_SUCEESS) {
					changeUnit(isCTemp, value, new OnBleRequestCallback<Boolean>() {

						@Override
						public void onCallback(int ret, Boolean t) {
							if (ret == OnBleRequestCallback.STATUS_SUCEESS) {
								alertSet(value, new OnBleRequestCallback<Boolean>() {

									@Override
									public void onCallback(int ret, Boolean t) {
										if (callback != null) {
											callback.onCallback(ret, null);
										}
									}
								});
							} else if (callback != null) {
								callback.onCallback(ret, null);
							}
						}
					});
				} else if (callback != null) {
					callback.onCallback(ret, null);
				}
			}
		});
	}
}
