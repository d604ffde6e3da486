/*
 * Holds the log tag that the communication code passes to EnvironmentUtil.log.
 */
package cn.com.velrezo.communication.common;

public class ConstantCM {
	
	public static final String TAG = "SD-CM";
	
}
