/*
 * Adds to a communication error the timeout that applied when a receive failed, appended after the
 * status and reason in toString.
 */
package cn.com.velrezo.communication.logic;

public class ReceiveErrorInfo extends CommunicationErrorInfo {
	private int timeoutValue;

	public int getTimeoutValue() {
		return timeoutValue;
	}

	public void setTimeoutValue(int timeoutValue) {
		this.timeoutValue = timeoutValue;
	}

	@Override
	public String toString() {
		return super.toString() + ". timeoutValue: " + timeoutValue;
	}

}
