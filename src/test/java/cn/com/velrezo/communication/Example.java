package cn.com.velrezo.communication;

import cn.com.velrezo.communication.bluetooth.BluetoothInterface;
import cn.com.velrezo.communication.logic.SDCommInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vci.VciStandIn;

/**
 * The start: does the host's and the calling app's part, then sends each frame of -Dframes
 * (comma-separated hex payloads) to the VCI stand-in and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		String address = "00:11:22:33:44:55";
		Robolectric.setupActivity(AC_CommunicationModuleActivity.class);
		Robolectric.setupActivity(ConfigureActivity.class);
		BluetoothInterface.setBlueTooth(address);
		new VciStandIn(address).start();
		for (String frame : System.getProperty("frames", "10 01").split(",")) {
			System.out.println(frame + " -> " + SDCommInterface.sendAndReceiveData(frame.trim(), 0, 2000)
					+ " " + SDCommInterface.getStatus());
		}
		SDCommInterface.disconnect();
		System.out.println("disconnected: " + SDCommInterface.getStatus());
	}
}
