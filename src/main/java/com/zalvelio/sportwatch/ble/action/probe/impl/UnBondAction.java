/*
 * Sends a fixed seven-byte unbind command and reports success whatever the watch replies.
 */
package com.zalvelio.sportwatch.ble.action.probe.impl;

import com.zalvelio.sportwatch.ble.action.BaseAction;

public class UnBondAction extends BaseAction<Boolean> {
    private UnBondAction() {
        this.setAction("UNBOND_DEVICE");
        // As in the other actions here, the bit number equals the count of bytes onPrepareBodyData
        // writes, indices 0 to 6.
        this.setBitNumber(7);
    }

    public static UnBondAction newInstance() {
        return new UnBondAction();
    }

    @Override
    public void onPrepareBodyData(byte[] value) {
        value[0] = (byte) 0xAA;
        value[1] = (byte) 0x56;
        value[2] = (byte) 0x53;
        value[3] = (byte) 0x81;

        value[4] = (byte) 0x04;
        value[5] = (byte) 0x01;
        value[6] = (byte) 0x00;
    }

    @Override
    public void onParserResultData(byte[] value) {
        callbackResultSuccess(true);
    }
}
