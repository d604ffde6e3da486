/*
 * Holds one communication failure as a Status plus a free-text reason, and toString joins them as
 * "status: X. errorReason: Y".
 */
package cn.com.velrezo.communication.logic;

public class CommunicationErrorInfo {
	private Status status;
	private String errorReason;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getErrorReason() {
		return errorReason;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}

	@Override
	public String toString() {
		return "status: " + status + ". errorReason: " + errorReason;
	}

}
