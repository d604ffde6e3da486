/*
 * Lazily created singleton that stores one integer, the Bluetooth logic number, in a private
 * preferences file and reads it back.
 */
package cn.com.velrezo.communication.common;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.velrezo.communication.bluetooth.BluetoothInterface;

public class SharedPreferenceManager {
	
	private static final String COMM_MODULE_SHARED_PREFS = "cn.com.velrezo.smartdiag.comm_module_prefs";
	
	private static SharedPreferenceManager mInstance = null;

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mPrefsEditor;
    
    public static final int DEFAULT_LOGIC_NUM = -1;
    
	
	private static final String BT_LOGIC_NUM_KEY = "BT_LOGIC_NUM";
	
    private SharedPreferenceManager(){
        // Dereferences BluetoothInterface.con, so that context must be set before the first
        // getInstance call.
        mSharedPreferences = BluetoothInterface.con.getSharedPreferences(COMM_MODULE_SHARED_PREFS, Context.MODE_PRIVATE);
        mPrefsEditor = mSharedPreferences.edit();
    }
    
    /**
     * Returns DEFAULT_LOGIC_NUM (-1) when nothing has been stored yet.
     */
    public int getBluetoothLogicNumber(){
    	return mSharedPreferences.getInt(BT_LOGIC_NUM_KEY, DEFAULT_LOGIC_NUM);
    }
    
    public void putBluetoothLogicNumber(int pLogicNumber){
    	mPrefsEditor.putInt(BT_LOGIC_NUM_KEY, pLogicNumber);
    	// commit writes synchronously, so the value is persisted when this returns.
    	mPrefsEditor.commit();
    }
    
    public static synchronized SharedPreferenceManager getInstance(){
        if (mInstance == null)
        {
            mInstance = new SharedPreferenceManager();
        }

        return mInstance;
    }
	
}
