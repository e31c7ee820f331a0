/*
 * Callback receiving a state code and an integer temperature.
 */
package com.zalvelio.sportwatch.ble.callback;

public interface OnTemperatureListener {
    void onRusult(int state, int temperature);

}
