/*
 * Checks the hex, byte and checksum conversions in Converter and the frame helpers in Util, with
 * one assertion for each helper.
 */
package cn.com.velrezo.communication.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConverterUtilTest {

	@Test
	public void hexChecksumAndFrameHelpersGiveTheRightValues() {
		assertEquals(0x1AF, Converter.hexStringToInt("1af"));
		assertArrayEquals(new byte[] { 0x10, (byte) 0xF1 }, Converter.hexStrToBytes("10 F1"));
		assertEquals("10 F1 0A", Converter.bytesToHexStr(new byte[] { 0x10, (byte) 0xF1, 0x0A }));
		assertEquals((byte) 0xF1, Converter.hexStrToByte("F1"));
		assertEquals("0A", Converter.byteToHexStr((byte) 0x0A));
		// The low byte comes first: 0x1234 gives "34" then "12".
		assertArrayEquals(new String[] { "34", "12" }, Converter.getHexStringOfLSBAndMSB(0x1234));
		// The bytes are added as unsigned values: 0x10 + 0xF1 = 0x101, which is not cut to one
		// byte.
		assertEquals(0x10 + 0xF1, Converter.bytesToCheckSum(new byte[] { 0x10, (byte) 0xF1 }));
		// For these bytes the XOR (02^10^01) and the sum are both 0x13.
		assertEquals(0x13, Converter.hexStringToCheckSum("00 02 00 10 01"));
		// Text that cannot be parsed gives 0.0 instead of an exception.
		assertEquals(0.0, Converter.stringToDouble("not a number"), 0);
		// Frames payload 10 01 with flag 00: length 00 02, then the flag, the payload and checksum
		// 13.
		assertEquals("00 02 00 10 01 13", Util.getActualSendData("10 01", "00"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Util.concat(new byte[] { 1 }, new byte[] { 2, 3 }));
	}
}
