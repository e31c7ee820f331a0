/*
 * Callback that receives one result as an untyped Object.
 */
package com.zalvelio.sportwatch.ble.callback;

public interface OnCallbackResult {
    void onResult(Object object);
}
