package com.zalvelio.sportwatch.ble.action.entity;

/**
 * Parsed "GORID" reply: success flag and the four-character id.
 */
public class RidHolder {

	/**
	 * Both fields are false and null until they are set.
	 */
	private boolean isSuccess;
	private String rid;

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}
}
