/*
 * Builds outgoing frames and joins byte arrays for the Bluetooth exchange.
 */
package cn.com.velrezo.communication.common;

public class Util {
	
	// Frame layout: two length bytes, flag byte, payload, XOR checksum of all preceding bytes
	public static String getActualSendData(String sendData, String flag) {
		// Payload "10 01" with flag "00" counts 2 bytes, so the length is "00 02"; the XOR of "00
		// 02 00 10 01" is 0x13, giving "00 02 00 10 01 13". Null or empty input yields an empty
		// string.
		String actualSendData = "";
		if(sendData != null && sendData.length() > 0){
			String temp = sendData.replaceAll(" ", "");
			int length = temp.length() / 2;
			String lengthString = String.format("%04X", length & 0xFFFF);
			String frameWithoutCheckSum = lengthString.substring(0, 2) + " " + lengthString.substring(2, 4) + " " + flag + " " + sendData;
			int checkSum = Converter.hexStringToCheckSum(frameWithoutCheckSum);
			actualSendData = frameWithoutCheckSum + " " + String.format("%02X", checkSum & 0xFF);
		}
		return actualSendData;
	}
	
	/**
	 * Returns a followed by b; neither may be null.
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);  
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
