/*
 * Registers this activity as the shared Bluetooth context, then immediately reports result code 1
 * and closes without showing any screen.
 */
package cn.com.velrezo.communication;

import android.app.Activity;
import android.os.Bundle;

import cn.com.velrezo.communication.bluetooth.BluetoothInterface;

public class ConfigureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BluetoothInterface.initCon(this);
		setResult(1);   
		finish();
	}
}
