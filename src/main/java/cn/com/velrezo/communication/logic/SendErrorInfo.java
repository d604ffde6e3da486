/*
 * Send failure details: the base error fields plus the pre-send delay, which toString labels
 * timeoutValue.
 */
package cn.com.velrezo.communication.logic;

public class SendErrorInfo extends CommunicationErrorInfo {
	private int delayValue;

	public int getDelayValue() {
		return delayValue;
	}

	public void setDelayValue(int delayValue) {
		this.delayValue = delayValue;
	}

	@Override
	public String toString() {
		return super.toString() + ". timeoutValue: " + delayValue;
	}

}
