/*
 * Mutable record of one exchange: what was written and when, what was received and when, and any
 * error; SDCommInterface fills it step by step and returns it to the caller.
 */
package cn.com.velrezo.communication.logic;

import java.sql.Timestamp;

public class SendReceiveResult {
	
	private boolean emissionSucceed;
	/**
	 * The full framed hex string as written, including the length, flag and checksum.
	 */
	private String emissionData;
	private Timestamp emissionTime;
	private boolean receptionSucceed;
	/**
	 * Only the payload, as uppercase spaced hex, without the length, flag and checksum bytes.
	 */
	private String receptionData;
	private Timestamp receptionTime;
	/**
	 * Set on a send or receive failure, and sendAndReceiveData then leaves the reception fields
	 * unset; after a connect timeout it stays null and only getStatus shows the failure.
	 */
	private CommunicationErrorInfo communicationErrorInfo;

	public boolean isEmissionSucceed() {
		return emissionSucceed;
	}

	public void setEmissionSucceed(boolean emissionSucceed) {
		this.emissionSucceed = emissionSucceed;
	}

	public String getEmissionData() {
		return emissionData;
	}

	public void setEmissionData(String emissionData) {
		this.emissionData = emissionData;
	}

	public Timestamp getEmissionTime() {
		return emissionTime;
	}

	public void setEmissionTime(Timestamp emissionTime) {
		this.emissionTime = emissionTime;
	}

	public boolean isReceptionSucceed() {
		return receptionSucceed;
	}

	public void setReceptionSucceed(boolean receptionSucceed) {
		this.receptionSucceed = receptionSucceed;
	}

	public String getReceptionData() {
		return receptionData;
	}

	public void setReceptionData(String receptionData) {
		this.receptionData = receptionData;
	}

	public Timestamp getReceptionTime() {
		return receptionTime;
	}

	public void setReceptionTime(Timestamp receptionTime) {
		this.receptionTime = receptionTime;
	}

	public CommunicationErrorInfo getCommunicationErrorInfo() {
		return communicationErrorInfo;
	}

	public void setCommunicationErrorInfo(
			CommunicationErrorInfo communicationErrorInfo) {
		this.communicationErrorInfo = communicationErrorInfo;
	}

	@Override
	public String toString() {
		return "SendReceiveResult [emissionSucceed=" + emissionSucceed
				+ ", emissionData=" + emissionData + ", emissionTime="
				+ emissionTime + ", receptionSucceed=" + receptionSucceed
				+ ", receptionData=" + receptionData + ", receptionTime="
				+ receptionTime + ", communicationErrorInfo="
				+ communicationErrorInfo + "]";
	}

	
}
