/*
 * Checks WifiInterface.connetToNetwork on a Robolectric activity. With Wi-Fi off and the Wi-Fi
 * network disconnected, it must switch Wi-Fi on and open the Wi-Fi settings screen. When the state
 * is connected or connecting, it must start no activity.
 */
package cn.com.velrezo.communication.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import cn.com.velrezo.communication.AC_CommunicationModuleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WifiInterfaceTest {

	@Test
	public void connetToNetworkSwitchesWifiOnAndOpensSettingsOnlyWhenNotConnected() {
		AC_CommunicationModuleActivity app = Robolectric.setupActivity(AC_CommunicationModuleActivity.class);
		ShadowActivity screen = Shadows.shadowOf(app);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		WifiInterface.init(app);

		setWifiState(app, NetworkInfo.State.DISCONNECTED);
		WifiInterface.connetToNetwork();
		assertTrue(wifi.isWifiEnabled());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, screen.getNextStartedActivity().getAction());

		for (NetworkInfo.State state : new NetworkInfo.State[] { NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTING }) {
			setWifiState(app, state);
			WifiInterface.connetToNetwork();
			// The state's name is the failure message, so a failure shows which state started an
			// activity.
			assertNull(state.toString(), screen.getNextStartedActivity());
		}
	}

	/**
	 * Installs a shadow NetworkInfo for TYPE_WIFI whose detailed state has the same name as state,
	 * so ConnectivityManager reports that state to the code under test.
	 */
	private static void setWifiState(Context context, NetworkInfo.State state) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(conMan).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
	}
}
