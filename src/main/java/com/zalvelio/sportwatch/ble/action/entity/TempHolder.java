/*
 * Plain value object for one temperature reading parsed from a watch reply: a success flag, a sign
 * flag, an integer value and a unit letter.
 */
package com.zalvelio.sportwatch.ble.action.entity;

public class TempHolder {

	/**
	 * Unit letters as they appear in the reply; SendTemp stores the raw one-character unit, so
	 * compare against these.
	 */
	public static final String UNIT_C = "C";
	public static final String UNIT_F = "F";
	
	/**
	 * isTempNor is false when the reply was not a temperature or its digits failed to parse;
	 * isPositiveTemp reflects the sign character.
	 */
	private boolean isTempNor, isPositiveTemp;
	/**
	 * Already signed: a negative reading is stored as a negative number, not as a magnitude plus
	 * the flag.
	 */
	private int tempValue;
	private String tempUnit;

	public boolean isTempNor() {
		return isTempNor;
	}

	public void setTempNor(boolean isTempNor) {
		this.isTempNor = isTempNor;
	}

	public boolean isPositiveTemp() {
		return isPositiveTemp;
	}

	public void setPositiveTemp(boolean isPositiveTemp) {
		this.isPositiveTemp = isPositiveTemp;
	}

	public int getTempValue() {
		return tempValue;
	}

	public void setTempValue(int tempValue) {
		this.tempValue = tempValue;
	}

	public String getTempUnit() {
		return tempUnit;
	}

	public void setTempUnit(String tempUnit) {
		this.tempUnit = tempUnit;
	}

	@Override
	public String toString() {
		return "TempHolder [isTempNor=" + isTempNor + ", isPositiveTemp=" + isPositiveTemp + ", tempValue=" + tempValue + ", tempUnit=" + tempUnit + "]";
	}

}
