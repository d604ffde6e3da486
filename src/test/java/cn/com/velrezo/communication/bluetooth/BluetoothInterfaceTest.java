/*
 * Exercises BluetoothInterface against Robolectric's Bluetooth shadows, with VciStandIn playing
 * the device. Each test starts from a registered ConfigureActivity context, the fixed address, no
 * kept socket and the default saved connection method, so no test inherits another's static state.
 * The tests cover which connection method is saved in SharedPreferenceManager, what connectSocket
 * needs, line reads, that failed connections are dropped, and the discoverable request.
 */
package cn.com.velrezo.communication.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import cn.com.velrezo.communication.ConfigureActivity;
import cn.com.velrezo.communication.common.SharedPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

import vci.VciStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothInterfaceTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	private ConfigureActivity caller;

	@Before
	public void registerContextAndForgetSocket() {
		caller = Robolectric.setupActivity(ConfigureActivity.class);
		BluetoothInterface.setBlueTooth(ADDRESS);
		// mBTsock is static, so it is cleared here; otherwise a socket opened by an earlier test
		// would carry over.
		BluetoothInterface.mBTsock = null;
		SharedPreferenceManager.getInstance().putBluetoothLogicNumber(SharedPreferenceManager.DEFAULT_LOGIC_NUM);
	}

	/**
	 * The remote device at ADDRESS, which is the one the module connects to.
	 */
	private static BluetoothDevice vci() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
	}

	@Test
	public void firstConnectionSavesTheSecureMethod() throws Exception {
		assertTrue(BluetoothInterface.createAndConnectSocket(vci(), BluetoothInterface.BT_UUID).isConnected());
		assertEquals(BluetoothInterface.LOGIC_RFCOM_SECURE_UUID,
				SharedPreferenceManager.getInstance().getBluetoothLogicNumber());
	}

	@Test
	public void savedMethodThatFailsIsReplacedByOneThatConnects() throws Exception {
		// Starts from a saved unsecure method that does not connect here; the secure method that
		// does connect must then replace it in the preferences.
		SharedPreferenceManager.getInstance().putBluetoothLogicNumber(BluetoothInterface.LOGIC_RFCOM_UNSECURE_UUID);
		assertTrue(BluetoothInterface.createAndConnectSocket(vci(), BluetoothInterface.BT_UUID).isConnected());
		assertEquals(BluetoothInterface.LOGIC_RFCOM_SECURE_UUID,
				SharedPreferenceManager.getInstance().getBluetoothLogicNumber());
	}

	@Test
	public void connectSocketNeedsContextAndAddress() throws Exception {
		// A null context and then an empty address must each make connectSocket throw; only with
		// both set does it connect.
		BluetoothInterface.initCon(null);
		assertThrows(Exception.class, BluetoothInterface::connectSocket);
		BluetoothInterface.initCon(caller);
		BluetoothInterface.setBlueTooth("");
		assertThrows(Exception.class, BluetoothInterface::connectSocket);
		BluetoothInterface.setBlueTooth(ADDRESS);
		assertTrue(BluetoothInterface.connectSocket().isConnected());
	}

	@Test
	public void readReturnsTheLineThatAnswersZh() throws Exception {
		// VciStandIn echoes each text line, so the read gets back "zh".
		new VciStandIn(ADDRESS).start();
		assertEquals("zh", BluetoothInterface.read());
		// A read closes its connection, so the next one connects again.
		ShadowBluetoothDevice.reset();
		new VciStandIn(ADDRESS).start();
		assertEquals("zh", BluetoothInterface.read());
		// The device must still accept a fresh connection after the two reads.
		assertTrue(vci().createRfcommSocketToServiceRecord(BluetoothInterface.BT_UUID).isConnected());
	}

	@Test
	public void failedConnectionsAreNotKept() throws Exception {
		// Out of reach: the VCI's socket refuses to connect until it is back.
		vci().createRfcommSocketToServiceRecord(BluetoothInterface.BT_UUID).close();
		// createAndConnectSocket reports the failure as null, while connectSocket throws.
		assertNull(BluetoothInterface.createAndConnectSocket(vci(), BluetoothInterface.BT_UUID));
		assertThrows(Exception.class, BluetoothInterface::connectSocket);
		// After the shadow reset the socket connects again, and connectSocket succeeds because
		// nothing from the failed attempt was kept.
		ShadowBluetoothDevice.reset();
		assertTrue(BluetoothInterface.connectSocket().isConnected());
	}

	@Test
	public void setBluetoothVisableAsksForDiscoverableFor500() {
		// The request is started from the registered context, so it shows up as caller's next
		// started activity; the duration extra is in seconds.
		BluetoothInterface.setBluetoothVisable();
		Intent request = Shadows.shadowOf(caller).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		assertEquals(500, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
	}
}
