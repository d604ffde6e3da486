/*
 * Outcome codes 1 to 7 with fixed messages; SDCommInterface keeps the latest in its status field
 * and passes it to the error info objects.
 */
package cn.com.velrezo.communication.logic;

public enum Status {
	/**
	 * Set at class load and again by disconnect.
	 */
	BLUETOOTH_NOT_INITIALIZED(1, "The bluetooth context is not initialized yet"), 
	BLUETOOTH_SOCKET_CONNECTION_TIMEOUT(2, "Timeout when try to get bluetooth socket connection"),
	BLUETOOTH_SOCKET_CONNECTED(3, "Bluetooth socket has been connected successfully"),
	BLUETOOTH_SOCKET_CONNECTION_LOST(4, "The bluetooth socket connection is lost"), 
	BLUETOOTH_RECEIVE_TIMEOUT(5, "Timeout when try to receiving data from VCI"),
	BLUETOOTH_NOT_COMPLETE(6, "Not all data bytes of the payload are received"),
	BLUETOOTH_CHECKSUM_ERROR(7, "The Checksum received do not correspond");

	/**
	 * Numeric code, following declaration order from 1.
	 */
	private final int errCode;
	
	private final String errMessage;

	
	private Status(int errCode, String errMessage) {
		this.errCode = errCode;
		this.errMessage = errMessage;

	}

	
	public int getErrCode() {
		return errCode;
	}

	public String getErrMessage() {
		return errMessage;
	}

}
