/*
 * Keeps one static context and Wi-Fi manager that are set by init and then used by
 * connetToNetwork, which turns Wi-Fi on and opens the system Wi-Fi settings when Wi-Fi is neither
 * connected nor connecting. init must run first, or the static fields are still null.
 */
package cn.com.velrezo.communication.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiInterface {
	public static Context con;
	private static WifiManager mWifiManager;
	private static WifiInfo   mWifiInfo;
	
	public static void init(Context con){
		WifiInterface.con = con;
		mWifiManager=(WifiManager)con.getSystemService(Context.WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();
	}
	public static void connetToNetwork(){
		if(!mWifiManager.isWifiEnabled()){
			mWifiManager.setWifiEnabled(true);
		} 
		ConnectivityManager conMan = (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE); 
    	// The state is read right after the enable request, so it may still read as disconnected.
    	NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState(); 
    	// Not connected: let the user pick a network in the system settings
    	if (wifi != NetworkInfo.State.CONNECTED && wifi != NetworkInfo.State.CONNECTING) 
    		con.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
	}
}
