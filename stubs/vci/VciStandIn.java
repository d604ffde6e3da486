/*
 * Stand-in for the VCI (vehicle interface), a device that is not rebuilt here. Under Robolectric it
 * plays the device's end of the Bluetooth socket that the module opens to an address (the socket
 * that Robolectric's ShadowBluetoothDevice hands out, reached through ShadowBluetoothSocket). It
 * answers each frame (two length bytes, flag, payload, XOR checksum) with a frame that carries the
 * same flag and payload, and each text line with the same line.
 */
package vci;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import cn.com.velrezo.communication.bluetooth.BluetoothInterface;
import cn.com.velrezo.communication.common.Converter;
import cn.com.velrezo.communication.common.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class VciStandIn extends Thread {

	/** The last frame read from the module, as hex text. */
	public volatile String lastFrame;

	private final DataInputStream fromModule;
	private final OutputStream toModule;

	public VciStandIn(String address) throws IOException {
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(BluetoothInterface.BT_UUID);
		ShadowBluetoothSocket end = Shadow.extract(socket);
		fromModule = new DataInputStream(end.getOutputStreamSink());
		toModule = end.getInputStreamFeeder();
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			int first;
			while ((first = fromModule.read()) != -1) {
				if (Character.isLetter(first)) {
					answerLine(first);
				} else {
					answerFrame(first);
				}
				toModule.flush();
			}
		} catch (IOException e) {
			// The module's end is gone: the device stops.
		}
	}

	private void answerLine(int first) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = first; b != '\n' && b != -1; b = fromModule.read()) {
			line.write(b);
		}
		line.write('\n');
		toModule.write(line.toByteArray());
	}

	private void answerFrame(int first) throws IOException {
		int second = fromModule.read();
		byte[] frame = new byte[(first << 8 | second) + 4];
		frame[0] = (byte) first;
		frame[1] = (byte) second;
		fromModule.readFully(frame, 2, frame.length - 2);
		lastFrame = Converter.bytesToHexStr(frame);
		String payload = Converter.bytesToHexStr(Arrays.copyOfRange(frame, 3, frame.length - 1));
		String reply = Util.getActualSendData(payload, Converter.byteToHexStr(frame[2]));
		toModule.write(Converter.hexStrToBytes(reply));
	}
}
