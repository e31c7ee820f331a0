/*
 * String identifiers for watch actions: descriptive names for device operations, followed by short
 * codes that the action classes register through setAction.
 */
package com.zalvelio.sportwatch.ble.action;

public class ActionConstant {

	public static final String ACTION_GET_DEVICE_ID = "GET_DEVICE_ID";
	public static final String ACTION_SET_DEVICE_ID = "SET_DEVICE_ID";
	public static final String ACTION_UNBOND_DEVICE = "UNBOND_DEVICE";
	public static final String ACTION_SET_ALARM_UP = "SET_ALARM_UP";
	public static final String ACTION_CHANGE_UNIT = "SET_CHANGE_UNIT";

	/**
	 * Each of these six codes is set by exactly one action class in this package, for example
	 * ALSET by AlertSet and UN by ChangeUnit.
	 */
	public static final String ACTION_LOW_POWER = "SE";
	public static final String ACTION_TEMP = "OK";
	public static final String ACTION_COMMAND = "EN";
	public static final String ACTION_RID = "GO";
	public static final String ACTION_ALSET = "AL";
	public static final String ACTION_UNIT = "UN";
}
