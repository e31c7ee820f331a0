package com.zalvelio.sportwatch.ble.callback;

/**
 * Delivers one parsed reply split into its header fields and body.
 */
public interface OnBytesCallback {
	/**
	 * OnBytesCallback回调 byte[2同步数据id]; byte[0~n-1 byte数据]
	 * 
	 * @param status
	 *            状态码
	 * @param command
	 *            命令
	 * @param subCommand
	 *            子命令
	 * @param bitNumber
	 *            序号
	 * @param ack
	 *            应答码
	 * @param seq
	 *            序号
	 * @param body
	 *            数据包
	 */
	void onRusult(int status, byte command, byte subCommand, int bitNumber, byte ack, byte seq, byte[] body);
}
