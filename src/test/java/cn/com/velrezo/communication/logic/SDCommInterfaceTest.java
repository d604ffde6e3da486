/*
 * Drives SDCommInterface.sendAndReceiveData end to end over Robolectric's Bluetooth shadows. The
 * device side is either VciStandIn or bytes fed straight into the device's end of the socket. Each
 * test disconnects first, so the static connection state starts out uninitialized. Outcomes are
 * read from the Status and from the CommunicationErrorInfo subtype on the result. The cases are
 * payload framing, bad replies, a reply that arrives in pieces, connection errors and reconnecting
 * after disconnect.
 */
package cn.com.velrezo.communication.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import cn.com.velrezo.communication.ConfigureActivity;
import cn.com.velrezo.communication.bluetooth.BluetoothInterface;
import cn.com.velrezo.communication.common.Converter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import vci.VciStandIn;

@RunWith(RobolectricTestRunner.class)
public class SDCommInterfaceTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	@Before
	public void registerContextAndDisconnect() {
		Robolectric.setupActivity(ConfigureActivity.class);
		BluetoothInterface.setBlueTooth(ADDRESS);
		SDCommInterface.disconnect();
	}

	/** The VCI's end of the socket that the module opens next. */
	private static ShadowBluetoothSocket vciEnd() throws Exception {
		// Shadow.extract gives the device's socket shadow: its input feeder is what the module
		// reads, and its output sink is what the module writes.
		return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(BluetoothInterface.BT_UUID));
	}

	private static Status errorStatus(SendReceiveResult result) {
		return result.getCommunicationErrorInfo().getStatus();
	}

	@Test
	public void payloadIsFramedAndTheReplyPayloadComesBack() throws Exception {
		VciStandIn vci = new VciStandIn(ADDRESS);
		vci.start();
		SendReceiveResult result = SDCommInterface.sendAndReceiveData("10 01", 0, 2000);
		assertEquals("00 02 00 10 01 13", vci.lastFrame);
		assertEquals("10 01", result.getReceptionData());
		assertEquals(Status.BLUETOOTH_SOCKET_CONNECTED, SDCommInterface.getStatus());
	}

	@Test
	public void replyErrorsGiveTheirStatus() throws Exception {
		// Bytes fed before the send act as the reply, and their last byte FF is not the checksum
		// 13.
		vciEnd().getInputStreamFeeder().write(Converter.hexStrToBytes("00 02 00 10 01 FF"));
		assertEquals(Status.BLUETOOTH_CHECKSUM_ERROR, errorStatus(SDCommInterface.sendAndReceiveData("10 01", 0, 2000)));

		ShadowBluetoothDevice.reset();
		long start = System.currentTimeMillis();
		// Nothing is fed, so the wait runs to the full 2000 ms, which the ReceiveErrorInfo then
		// carries.
		SendReceiveResult silent = SDCommInterface.sendAndReceiveData("10 01", 0, 2000);
		long silentTime = System.currentTimeMillis() - start;
		assertEquals(Status.BLUETOOTH_RECEIVE_TIMEOUT, SDCommInterface.getStatus());
		assertEquals(2000, ((ReceiveErrorInfo) silent.getCommunicationErrorInfo()).getTimeoutValue());

		ShadowBluetoothDevice.reset();
		// Length 00 04 promises four payload bytes, but only the flag and one payload byte arrive.
		// The module stops after the 500 ms gap between bytes instead of waiting out the 2000 ms
		// total, so this returns in under half the silent case's time.
		vciEnd().getInputStreamFeeder().write(Converter.hexStrToBytes("00 04 00 10"));
		start = System.currentTimeMillis();
		SendReceiveResult cut = SDCommInterface.sendAndReceiveData("10 01", 0, 2000);
		long cutTime = System.currentTimeMillis() - start;
		assertEquals(Status.BLUETOOTH_NOT_COMPLETE, errorStatus(cut));
		assertEquals(500, ((ReceiveErrorInfo) cut.getCommunicationErrorInfo()).getTimeoutValue());
		assertTrue(cutTime * 2 < silentTime);
		// The next send clears what is left of the cut reply, then sends.
		ShadowBluetoothDevice.reset();
		new VciStandIn(ADDRESS).start();
		assertEquals("10 01", SDCommInterface.sendAndReceiveData("10 01", 0, 200).getReceptionData());
	}

	@Test
	public void replyThatPausesTwiceShorterThanTheInterByteTimeoutSucceeds() throws Exception {
		final ShadowBluetoothSocket vci = vciEnd();
		new Thread() {
			@Override
			public void run() {
				try {
					// The reply 00 03 00 10 01 02 10 arrives in three pieces 150 ms apart, each
					// gap under the 500 ms between-byte limit. Its last byte 10 is the XOR of the
					// others, so the payload 10 01 02 comes back.
					for (String part : new String[] { "00 03 00 10", "01", "02 10" }) {
						vci.getInputStreamFeeder().write(Converter.hexStrToBytes(part));
						Thread.sleep(150);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.start();
		assertEquals("10 01 02", SDCommInterface.sendAndReceiveData("10 01", 0, 2000).getReceptionData());
	}

	@Test
	public void connectionErrorsGiveTheirStatus() throws Exception {
		// Closing the sink the module writes into makes the send fail; the SendErrorInfo's delay
		// is 0, matching the second argument.
		vciEnd().getOutputStreamSink().close();
		SendReceiveResult lost = SDCommInterface.sendAndReceiveData("10 01", 0, 200);
		assertEquals(Status.BLUETOOTH_SOCKET_CONNECTION_LOST, errorStatus(lost));
		assertEquals(0, ((SendErrorInfo) lost.getCommunicationErrorInfo()).getDelayValue());

		// With no address the connect fails, and the status reports this as a connection timeout.
		BluetoothInterface.setBlueTooth(null);
		SDCommInterface.sendAndReceiveData("10 01", 0, 200);
		assertEquals(Status.BLUETOOTH_SOCKET_CONNECTION_TIMEOUT, SDCommInterface.getStatus());
	}

	@Test
	public void disconnectClosesAndTheNextSendConnectsAgain() throws Exception {
		new VciStandIn(ADDRESS).start();
		SDCommInterface.sendAndReceiveData("10 01", 0, 2000);
		// Keeps the socket that the send opened, so the test can check that disconnect closed it.
		BluetoothSocket socket = BluetoothInterface.mBTsock;
		SDCommInterface.disconnect();
		assertEquals(Status.BLUETOOTH_NOT_INITIALIZED, SDCommInterface.getStatus());
		assertFalse(socket.isConnected());

		ShadowBluetoothDevice.reset();
		new VciStandIn(ADDRESS).start();
		// The next send reconnects by itself, and a different payload is echoed back.
		assertEquals("22 F1 90", SDCommInterface.sendAndReceiveData("22 F1 90", 0, 2000).getReceptionData());
		assertEquals(Status.BLUETOOTH_SOCKET_CONNECTED, SDCommInterface.getStatus());
	}
}
