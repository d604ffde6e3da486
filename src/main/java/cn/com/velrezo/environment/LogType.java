/*
 * Two log levels: ERROR goes to Log.e, INFO to Log.i.
 */
package cn.com.velrezo.environment;

public enum LogType {
	INFO, ERROR
}
