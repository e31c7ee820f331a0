/*
 * Sends a fourteen-byte packet carrying a device ID, a bind flag and a version, ending in an
 * additive checksum, and reports true only for one exact five-byte reply.
 */
package com.zalvelio.sportwatch.ble.action.probe.impl;

import com.zalvelio.sportwatch.ble.action.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.com.LogPrinter;

public class SetDeviceIDAction extends BaseAction<Boolean> {
    private byte[] deviceIDs;
    private boolean mIsBind;
    private int mVer;

    private SetDeviceIDAction(int ver, boolean isbind, byte[] deviceID) {
        this.deviceIDs = deviceID;
        this.mVer = ver;
        this.mIsBind = isbind;
        this.setAction("SET_DEVICE_ID");
        this.setBitNumber(14);
    }

    public static SetDeviceIDAction newInstance(int ver, boolean isbind, byte[] deviceID) {
        return new SetDeviceIDAction(ver, isbind, deviceID);
    }

    @Override
    public void onPrepareBodyData(byte[] value) {
        value[0] = (byte) 0xAA;
        value[1] = (byte) 0x56;
        value[2] = (byte) 0x53;

        int isbind = 0;
        if(this.mIsBind){
            isbind = 0x80;
        }else{
            isbind = 0;
        }
        // The bind flag sets the high bit and the version is added below it: version 1 gives 0x81
        // when bound and 0x01 when unbound.
        byte bindVer = (byte) (isbind+this.mVer);
        LogPrinter.i("lyq ver isbind:"+BleUtils.byteArrayToHexString(new byte[]{bindVer}));
        value[3] = bindVer;


        value[4] = (byte) 0x04;
        value[5] = (byte) 0x00;
        value[6] = (byte) 0x06;

        // ID bytes start at index 7, so a six-byte ID fills indices 7 to 12, just before the
        // checksum.
        for (int i = 0; i < deviceIDs.length; i++) {
            value[i+7] = deviceIDs[i];
        }
        LogPrinter.i("lyq randomDeviceID:"+BleUtils.byteArrayToHexString(deviceIDs));
        // 计算CRC
        int total = 0;
        for (int i = 0; i < 13; i++) {
            total += value[i];
        }
        LogPrinter.i("lyq total:"+total);
        // Low byte of the sum of bytes 0 to 12; sign-extended negative bytes leave these eight
        // bits unchanged, so a sum of 0x1F3 gives 0xF3.
        byte crcByte = (byte) (total & 0xff);
        LogPrinter.i("lyq crc:"+crcByte+",len:"+value.length);
        value[13] = crcByte;
        LogPrinter.i("lyq 下发ID命令:"+BleUtils.byteArrayToHexString(value));
    }

    @Override
    public void onParserResultData(byte[] value) {
        try {
            // A null reply, any other length or any differing byte reports false.
            if (value != null && value.length == 5 && value[0] == 0x2B && value[1] == 0x6F && value[2] == 0x6B && value[3] == 0x04 && value[4] == 0) {
                callbackResultSuccess(true);
            } else {
                callbackResultSuccess(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
