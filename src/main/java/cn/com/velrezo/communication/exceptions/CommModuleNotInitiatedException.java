/*
 * Checked exception whose four constructors only pass the optional message and cause on to
 * Exception; it keeps no extra state.
 */
package cn.com.velrezo.communication.exceptions;

public class CommModuleNotInitiatedException extends Exception {

	private static final long serialVersionUID = -2788857451486987408L;

	public CommModuleNotInitiatedException() {
		super();
	}

	public CommModuleNotInitiatedException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CommModuleNotInitiatedException(String detailMessage) {
		super(detailMessage);
	}

	public CommModuleNotInitiatedException(Throwable throwable) {
		super(throwable);
	}

}
