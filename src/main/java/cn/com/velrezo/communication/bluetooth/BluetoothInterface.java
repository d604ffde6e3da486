/*
 * Opens one RFCOMM socket to a remote Bluetooth device, caches it, and exchanges a one-line
 * request and reply over it. Shared state lives in static fields: the context from initCon, the
 * address from setBlueTooth and the cached socket mBTsock. setBlueTooth must run before read or
 * connectSocket, and initCon before connectSocket or setBluetoothVisable. Two connect paths exist.
 * The public createAndConnectSocket tries up to three creation methods and saves the first that
 * works in shared preferences. connectSocket goes through createSocket and createBluetoothSocket
 * instead. read uses the first path, sends a request and drops the socket once a reply arrives.
 */
package cn.com.velrezo.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.velrezo.communication.common.SharedPreferenceManager;
import cn.com.velrezo.environment.EnvironmentUtil;
import cn.com.velrezo.environment.LogType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothInterface {

	/**
	 * The single socket shared by every connect path. Null means nothing is cached, and only then
	 * do the connect methods build a new socket instead of returning this one.
	 */
	public static BluetoothSocket mBTsock;
 public final static String TAG = "BluetoothInterface";
 /**
  * Service UUID passed by read and createSocket; the reflection paths that open channel 1 do not
  * use it.
  */
 public final static UUID BT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
 
	/**
	 * Set by initCon; createSocket throws while it is null, and setBluetoothVisable starts its
	 * activity from it.
	 */
	public static Context con;
	/**
	 * These values are stored in shared preferences; SharedPreferenceManager.DEFAULT_LOGIC_NUM (-1)
	 * means none saved.
	 */
	public static final int LOGIC_RFCOM_SECURE_UUID = 1;
	public static final int LOGIC_RFCOM_UNSECURE_UUID = 2;
	public static final int LOGIC_RFCOM_REFLECTION = 3;

	/**
	 * Reply line from the most recent successful readLine in read; read returns it again when no
	 * new line is read.
	 */
	static String lastReply;
	/**
	 * Remote address handed to getRemoteDevice; createSocket rejects null or empty, while read
	 * passes it on unchecked.
	 */
	public static String blueTooth;

	public static void initCon(Context con) {
		BluetoothInterface.con = con;
	}

	public static void setBlueTooth(String paramBlueTooth) {
		blueTooth = paramBlueTooth;
	}

	 /**
	  * pLogicNumber must be one of the LOGIC_ constants. Sets mBTsock, connects it,
	  * and throws on any failure so the caller can move on to the next method.
	  */
	 private static BluetoothSocket createAndConnectSocket(
	 int pLogicNumber, BluetoothDevice pBTDevice, UUID pUUID) throws Exception {
	 Method m = null;
	 // Each case only creates the socket; the connect step below is shared, so all three methods
	 // fail in the same way.
	 switch (pLogicNumber) {
	 case LOGIC_RFCOM_SECURE_UUID:
	 // 通过安全连接连接到已知UUID提供的远程设备。
	 try {
	 EnvironmentUtil.log(TAG, "choosing LOGIC_RFCOM_SECURE_UUID",
	 LogType.INFO);
	 mBTsock = pBTDevice.createRfcommSocketToServiceRecord(pUUID);
	 } catch (Exception e) {
	 EnvironmentUtil.log(TAG,
	 "createAndConnectSocket error LOGIC_RFCOM_SECURE_UUID",
	 LogType.ERROR, e);
	 e.printStackTrace();
	 throw e;
	 }
	 break;
	 case LOGIC_RFCOM_UNSECURE_UUID:
	 // 通过反射以非安全连接连接到已知UUID提供的远程设备。
	 try {
	 EnvironmentUtil.log(TAG, "choosing LOGIC_RFCOM_UNSECURE_UUID",
	 LogType.INFO);
	 // The insecure factory is looked up by name, so if it is absent the NoSuchMethodException is
	 // rethrown and the caller moves on to the next method.
	 m = BluetoothDevice.class.getMethod(
	 "createInsecureRfcommSocketToServiceRecord",
	 new Class[] { UUID.class });
	 mBTsock = (BluetoothSocket) m.invoke(pBTDevice, pUUID);
	 } catch (Exception e) {
	 EnvironmentUtil.log(TAG,
	 "createAndConnectSocket error LOGIC_RFCOM_UNSECURE_UUID",
	 LogType.ERROR, e);
	 e.printStackTrace();
	 throw e;
	 }
	 break;
	 case LOGIC_RFCOM_REFLECTION:
	 try {
	 EnvironmentUtil.log(TAG, "choosing LOGIC_RFCOM_REFLECTION",
	 LogType.INFO);
	 // createRfcommSocket takes an RFCOMM channel instead of a UUID, so pUUID is ignored here and
	 // channel 1 is fixed.
	 m = pBTDevice.getClass().getMethod("createRfcommSocket",
	 new Class[] { int.class });
	 mBTsock = (BluetoothSocket) m.invoke(pBTDevice, 1);
	 } catch (Exception e) {
	 EnvironmentUtil.log(TAG,
	 "createAndConnectSocket error LOGIC_RFCOM_REFLECTION",
	 LogType.ERROR, e);
	 e.printStackTrace();
	 throw e;
	 }
	 break;
	 }
	
	 try {
	 //连接设备前先取消搜索设备
	 BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
	 // connect blocks until the link is up, or throws IOException.
	 mBTsock.connect();
	 } catch (IOException e) {
	 EnvironmentUtil.log(TAG, "connect Socket error", LogType.ERROR,
	 e);
	 e.printStackTrace();
	 try {
	 mBTsock.close();
	 } catch (IOException e2) {
	 EnvironmentUtil.log(TAG, "unable to close socket", LogType.ERROR,
	 e);
	 }
	 mBTsock = null;
	 e.printStackTrace();
	 // The socket is closed and dropped on connect failure and a plain Exception is thrown, so
	 // callers catch one type for both creation and connection errors.
	 throw new Exception("Socket creation/connection FAILED");
	 }
	 return mBTsock;
	 }
	
	public static BluetoothSocket createAndConnectSocket(
			BluetoothDevice pBTDevice, UUID pUUID) throws Exception {
		if (mBTsock == null) {//仅在尚未建立socket时创建
			// The stored number is the method that last connected; DEFAULT_LOGIC_NUM means none
			// has worked yet or it was cleared after a failure.
			int lLogicNumber = SharedPreferenceManager.getInstance()
					.getBluetoothLogicNumber();
			boolean lDirectlyConnect = (SharedPreferenceManager.DEFAULT_LOGIC_NUM != lLogicNumber);//-1 表示尚未保存可用的连接方式
			if (lDirectlyConnect) {
				EnvironmentUtil.log(TAG,
						"Directly connecting to logic num: " + lLogicNumber,
						LogType.INFO);
				try {//尝试连接
					mBTsock = createAndConnectSocket(lLogicNumber, pBTDevice,
							pUUID);
				} catch (Exception e) {
					// Resetting the stored number before recursing sends the recursive call into
					// the else branch, where all three methods are tried. Without the reset it
					// would retry the same failing method forever. Example: stored 2, connect
					// fails, store -1, recurse, then try 1, 2 and 3 in turn, and if 1 connects, 1
					// is stored.
					SharedPreferenceManager.getInstance()
							.putBluetoothLogicNumber(SharedPreferenceManager.DEFAULT_LOGIC_NUM);
					EnvironmentUtil.log(TAG,
							"createAndConnectSocket(lLogicNumber) failed !",
							LogType.ERROR, e);
					e.printStackTrace();
					mBTsock = null;
					//重新依次尝试所有连接方式
					mBTsock = createAndConnectSocket(pBTDevice, pUUID);
				}
			} else {
				// Each later attempt runs only while lKeepTrying is true, so the first method that
				// connects is both kept in mBTsock and saved for the next call.
				boolean lKeepTrying = true;
				try {
					mBTsock = createAndConnectSocket(LOGIC_RFCOM_SECURE_UUID,pBTDevice, pUUID);
					SharedPreferenceManager.getInstance().putBluetoothLogicNumber(LOGIC_RFCOM_SECURE_UUID);
					lKeepTrying = false;
				} catch (Exception e) {
					lKeepTrying = true;
					EnvironmentUtil.log(TAG,"createAndConnectSocket LOGIC_RFCOM_SECURE_UUID failed !",LogType.ERROR, e);
					e.printStackTrace();
				}
				if (lKeepTrying) {
					try {
						mBTsock = createAndConnectSocket( LOGIC_RFCOM_UNSECURE_UUID ,pBTDevice,pUUID);
						SharedPreferenceManager.getInstance().putBluetoothLogicNumber(LOGIC_RFCOM_UNSECURE_UUID);
						lKeepTrying = false;
					} catch (Exception e) {
						lKeepTrying = true;
						EnvironmentUtil.log(TAG,"createAndConnectSocket LOGIC_RFCOM_UNSECURE_UUID failed !",LogType.ERROR, e);
						e.printStackTrace();
					}
				}
				
				// 通过反射调用 createRfcommSocket(1)
				if (lKeepTrying) {
					try {
						mBTsock = createAndConnectSocket(LOGIC_RFCOM_REFLECTION, pBTDevice, pUUID);
						SharedPreferenceManager.getInstance().putBluetoothLogicNumber(LOGIC_RFCOM_REFLECTION);
						lKeepTrying = false;
					} catch (Exception e) {
						lKeepTrying = true;
						EnvironmentUtil.log(TAG,"createAndConnectSocket LOGIC_RFCOM_REFLECTION failed !",LogType.ERROR, e);
						e.printStackTrace();
					}
				}
			}
		}
		// If all three methods failed, nothing is thrown and mBTsock is still null, so callers
		// must check for null, as read does.
		return mBTsock;
	}

	/**
	 * Ignores the stored method number. When nothing is cached, it creates a socket through
	 * createSocket and connects it; a cached socket is returned with no connection check. On
	 * connect failure it closes the socket, clears the cache and throws a plain Exception.
	 */
	public static BluetoothSocket connectSocket() throws Exception {
		try {
			//如果没有建立连接
			if (mBTsock == null) {
				// createSocket returns null when both creation methods fail; connect is then
				// skipped and null is returned.
				mBTsock = createSocket();//创建一个socket返回
				if (mBTsock != null) {
					BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					mBTsock.connect();//建立连接
				}
			} 
		} catch (IOException e) {
			Log.i("bt", "connect socket fail!");
			try {
				mBTsock.close();
			} catch (IOException e2) {
				Log.e(TAG,
						"unable to close() socket during connection failure", e2);
			}
			mBTsock = null;
			e.printStackTrace();
			throw new Exception("socket 建立不成功");
		}
		return mBTsock;

	}

	/**
	 * Checks the context first and then the address; either missing throws, while creation
	 * failures are only logged and yield null.
	 */
	private static BluetoothSocket createSocket() throws Exception {
		BluetoothSocket bs = null;

		if (con != null) {
			if (blueTooth != null && !"".equals(blueTooth)) {
				Log.i("bt", "bluetoothAddress " + blueTooth);
				BluetoothDevice bd = BluetoothAdapter.getDefaultAdapter()
						.getRemoteDevice(blueTooth);
				try {
					bs = createBluetoothSocket(
							BluetoothAdapter.getDefaultAdapter(), bd, BT_UUID);
				} catch (IOException e) {
					Log.i("bt",
							"create Socket fail with latest fancy methode !"
									+ e.getMessage());
					EnvironmentUtil.log(TAG,
							"create Socket fail with latest fancy methode !",
							LogType.ERROR, e);
					e.printStackTrace();
				}

			} else {
				throw new Exception("蓝牙地址为空");
			}
		} else {
			throw new Exception("没有初始化上下文对象 con");
		}

		return bs;
	}

	/**
	 * Uses the address from setBlueTooth, reuses or opens the cached socket, sends "zh" and reads
	 * one reply line. Closing the streams closes the socket, so it is dropped after a reply.
	 */
	public static String read() throws Exception {

		// blueTooth is used as is, so setBlueTooth must already have been called with a valid
		// hardware address.
		BluetoothDevice lBTDevice = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(blueTooth);

		// Reuses mBTsock if still cached; otherwise tries the stored method or all three methods.
		mBTsock = createAndConnectSocket(lBTDevice, BT_UUID);

		if (mBTsock != null) {
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			BufferedReader br = null;
			PrintWriter pw = null;

			try {
				tmpIn = mBTsock.getInputStream();
				tmpOut = mBTsock.getOutputStream();
				br = new BufferedReader(new InputStreamReader(tmpIn));
				pw = new PrintWriter(tmpOut);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 发送 "zh" 请求并读取一行返回数据
			String serviceStr = "";
			try {
				// println appends the line terminator and flush sends the buffered text, so the
				// device receives the full request line before we block on the reply.
				pw.println("zh");
				pw.flush();
				// readLine blocks until a whole line arrives; at end of stream it returns null,
				// and lastReply becomes null.
				serviceStr = br.readLine();
				EnvironmentUtil.log("SD-CM", "返回数据： " + serviceStr,
						LogType.INFO);
				lastReply = serviceStr;
				br.close();
				pw.close();
				// The cache is cleared only on this success path; if an IOException occurs above,
				// mBTsock stays set and the next read reuses it.
				mBTsock = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Returns lastReply, not serviceStr, so when no new line was read the previous reply comes
		// back.
		return lastReply;
	}

	/**
	 * First tries createRfcommSocket on channel 1 through reflection, then
	 * createRfcommSocketToServiceRecord on the device looked up again by its address. It throws
	 * IOException only when both fail, and createSocket catches that.
	 */
	private static BluetoothSocket createBluetoothSocket(
			BluetoothAdapter pBluetoothAdapter, BluetoothDevice pBTDevice,
			UUID pUUID) throws IOException {
		BluetoothSocket lBTSocket = null;
		boolean lKeepTrying = true;
		// lKeepTrying starts true, so the reflection attempt always runs first.
		if (lKeepTrying) {
			EnvironmentUtil
					.log(TAG,
							"createBluetoothSocket USING ONLINE WAY createRfcommSocket with refelciton without UUID",
							LogType.INFO);
			// 通过反射调用 createRfcommSocket(1)，不使用UUID
			try {
				Method m = pBTDevice.getClass().getMethod(
						"createRfcommSocket", new Class[] { int.class });
				lBTSocket = (BluetoothSocket) m.invoke(pBTDevice, 1);
				lKeepTrying = false;
			} catch (SecurityException e) {
				lKeepTrying = true;
				EnvironmentUtil
						.log(TAG,
								"createBluetoothSocket USING ONLINE WAY createRfcommSocket with refelciton without UUID SecurityException happenned ",
								LogType.INFO, e);
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				lKeepTrying = true;
				EnvironmentUtil
						.log(TAG,
								"createBluetoothSocket USING ONLINE WAY createRfcommSocket with refelciton without UUID NoSuchMethodException happenned ",
								LogType.INFO, e);
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				lKeepTrying = true;
				EnvironmentUtil
						.log(TAG,
								"createBluetoothSocket USING ONLINE WAY createRfcommSocket with refelciton without UUID IllegalArgumentException happenned ",
								LogType.INFO, e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				lKeepTrying = true;
				EnvironmentUtil
						.log(TAG,
								"createBluetoothSocket USING ONLINE WAY createRfcommSocket with refelciton without UUID IllegalAccessException happenned ",
								LogType.INFO, e);
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				lKeepTrying = true;
				EnvironmentUtil
						.log(TAG,
								"createBluetoothSocket USING ONLINE WAY createRfcommSocket with refelciton without UUID InvocationTargetException happenned ",
								LogType.INFO, e);
				e.printStackTrace();
			}

		}
		if (lKeepTrying) {
			EnvironmentUtil
					.log(TAG,
							"createBluetoothSocket trying 2nd way using BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pBTDevice.getAddress()).createRfcommSocketToServiceRecord(pUUID)",
							LogType.INFO);
			try {
				 // Looks up the device again from the default adapter using pBTDevice's own
				 // address before asking it for a UUID-based socket.
				 lBTSocket =
				 BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pBTDevice.getAddress()).createRfcommSocketToServiceRecord(pUUID);
				lKeepTrying = false;
			} catch (IOException e) {
				lKeepTrying = true;
				e.printStackTrace();
				EnvironmentUtil
						.log(TAG,
								"createRfcommSocketToServiceRecord IOException happenned ",
								LogType.INFO, e);
			}
		}
		// Still true here only when both attempts failed.
		if (lKeepTrying) {
			throw new IOException(
					"Failed to create socket after 3 different attempts !");
		}
		return lBTSocket;
	}

	/**
	 * Inner thread that sends the same request and reads one line, like read, then closes whatever
	 * socket mBTsock holds when run finishes.
	 */
	class myThread extends Thread {

		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		BufferedReader br;
		PrintWriter pw;

		/**
		 * The streams are taken at construction, so mBTsock must already be set and connected when
		 * the thread is created.
		 */
		public myThread() {

			try {
				tmpIn = mBTsock.getInputStream();
				tmpOut = mBTsock.getOutputStream();
				br = new BufferedReader(new InputStreamReader(tmpIn));
				pw = new PrintWriter(tmpOut);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			super.run();
			String serviceStr = "";
			try {
				pw.println("zh");
				pw.flush();
				serviceStr = br.readLine();
				EnvironmentUtil.log("SD-CM", "返回数据： " + serviceStr,
						LogType.INFO);
				br.close();
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the socket even after an IOException, but leaves the static mBTsock
				// reference set.
				try {
					mBTsock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Asks the system, through the standard discoverable-request activity started from con, to
	 * make this device discoverable for 500 seconds.
	 */
	public static void setBluetoothVisable() {
		
			EnvironmentUtil.log("SD-CM", "bluetooth....", LogType.INFO);
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 500);
			con.startActivity(discoverableIntent);
		
	}
}
