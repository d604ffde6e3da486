/*
 * Converts between spaced two-digit hex text, bytes and numbers for the frame code, and computes
 * the summed and XOR checksums over such data.
 */
package cn.com.velrezo.communication.common;

public class Converter {

	/**
	 * Upper-cases, then accumulates in base 16: "1a" gives 1*16+10 = 26.
	 */
	public static int hexStringToInt(String hexStringValue) {
		int x = 0;
		hexStringValue = hexStringValue.toUpperCase();
		for (int i = 0; i < hexStringValue.length(); i++) {
			char hexChar = hexStringValue.charAt(i);
			x = x * 16 + hexCharToInt(hexChar);
		}
		return x;
	}

	/**
	 * Returns 0 when the text does not parse, after printing the stack trace.
	 */
	public static double stringToDouble(String  s){
		double d = 0.00f;
		try {
			d = Double.valueOf(s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return d; 
	}
	
	public static String doubleToString(double d){
		return String.valueOf(d);
	}

	public static String intToString(int d){
		return String.valueOf(d);
	}

	public static int hexCharToInt(char ch) {
		if (ch >= 'A' && ch <= 'F')
			return 10 + ch - 'A';
		else return ch - '0';
	}

	/**
	 * Splits on single spaces: "0A FF" gives {10, -1}; null or empty input returns null.
	 */
	public static byte[] hexStrToBytes(String hexStr) {
		byte[] result =  null;
		if(hexStr != null && hexStr.length() > 0){
			String[] bytes = hexStr.split(" ");
			result = new byte[bytes.length];
			int i = 0;
			for(String val : bytes){
				result[i++] = Integer.valueOf(val, 16).byteValue();
			}
			return result;
		}
		return result;
	}
	
	public static byte hexStrToByte(String hexStr) {
		return Integer.valueOf(hexStr, 16).byteValue();
	}
	
	/**
	 * Each byte becomes two uppercase digits, with a space between bytes and no trailing space;
	 * null or empty input gives an empty string.
	 */
	public static String bytesToHexStr(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		if (bytes != null && bytes.length > 0) {
			for (byte val : bytes) {
				String b = Integer.toHexString(val & 0xFF).toUpperCase();
		        if(b.length() == 1){
		        	sb.append("0");
		        }
				sb.append(b + " ");
			}
			sb.deleteCharAt(sb.length()-1);
		}
		return sb.toString();
	}

	public static String byteToHexStr(byte byteData){
		String str = Integer.toHexString(byteData & 0xFF).toUpperCase();
		if(str.length() == 1){
			str = "0" + str;
		}
		return str;
	}
	
	/**
	 * Index 0 holds the low byte and index 1 the high byte of the low 16 bits, so 0x1234 gives
	 * {"34", "12"}; the format always produces four digits, so the array is never null.
	 */
	public static String[] getHexStringOfLSBAndMSB(int intData){
		String[] hexsArray = null;
		String hexString = String.format("%04X", intData & 0xFFFF);
		if(hexString.length() >= 4){
			hexsArray = new String[2];
			hexsArray[1] = hexString.substring(0, 2);
			hexsArray[0] = hexString.substring(2, 4);	
		}
		return hexsArray;
	}
	
	/**
	 * Sums the bytes as unsigned values: (-1 + 256) % 256 is 255.
	 */
	public static int bytesToCheckSum(byte[] data){
		int checksum = 0;
		if(data != null && data.length > 0){
			for(int intTemp : data){
				intTemp = (intTemp + 256) % 256;
				checksum += intTemp;
		    }
		}
		return checksum;
	}
	
	/**
	 * XORs the tokens, e.g. "00 02 00 10 01" gives 0x13.
	 */
	public static int hexStringToCheckSum(String hexString){
		int checksum = 0;
		if(hexString != null && hexString.length() > 0){
			String[] bytes = hexString.split(" ");
			for(String val : bytes){
				checksum ^= Integer.parseInt(val, 16);
			}
		}
		return checksum;
	}
	
}
