/*
 * Runs one request/response exchange at a time over a single static Bluetooth socket.
 * sendAndReceiveData frames the payload and reopens the socket on a helper thread when it is
 * missing or not connected. It may then drain a half-received reply, waits pDelay ms, writes with
 * sendData and reads one reply frame with receiveData. A read ends on a full frame, the caller's
 * overall timeout or a 500 ms stall; the XOR checksum is then checked and the payload returned as
 * hex. The static fields status, mBTSock and preIsSuccess carry state between calls, and
 * disconnect resets them.
 */
package cn.com.velrezo.communication.logic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.com.velrezo.communication.bluetooth.BluetoothInterface;
import cn.com.velrezo.communication.common.ConstantCM;
import cn.com.velrezo.communication.common.Converter;
import cn.com.velrezo.communication.common.Util;
import cn.com.velrezo.environment.EnvironmentUtil;
import cn.com.velrezo.environment.LogType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

public class SDCommInterface{
	
	/**
	 * Outcome of the latest connect, send or receive; any value but BLUETOOTH_SOCKET_CONNECTED
	 * makes the next exchange reopen the socket.
	 */
	private static Status status = Status.BLUETOOTH_NOT_INITIALIZED;
	
	/**
	 * Guards the reconnect block and the timeout flags that the watchdog threads set.
	 */
	private static final Object LOCK = new Object();
	
	private static final int BTC_TIMEOUT = 10*1000;

	private static BluetoothSocket mBTSock;
	
	/**
	 * Held for a whole sendAndReceiveData call, so two exchanges never interleave on the socket.
	 */
	private static final Object sendReceiveLock = new Object();
	
	public static Status getStatus(){
		return status;
	}
	
	/**
	 * Set false by receiveData when fewer bytes than the announced frame length arrived; the next
	 * exchange then drains the socket first.
	 */
	private static boolean preIsSuccess = true;
	
	/**
	 * pData is the bare payload in spaced hex, pDelay the pause in ms before writing, and pTimeout
	 * the overall receive limit in ms; send and receive failures come back in
	 * communicationErrorInfo.
	 */
	public static SendReceiveResult sendAndReceiveData(String pData, final int pDelay,
			final int pTimeout){
		synchronized (sendReceiveLock) {
			pData = Util.getActualSendData(pData, "00");
			
			SendReceiveResult result = new SendReceiveResult();
			long timer = 0;
			
			synchronized (LOCK) {
				if ((mBTSock == null) || (status != Status.BLUETOOTH_SOCKET_CONNECTED))
				{
					// The stale socket is closed and discovery cancelled, then a 2 s pause
					// precedes the new connect.
					if (mBTSock != null)
					{
						try
						{
							mBTSock.close();
							BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
							SystemClock.sleep(2000);
						} catch (IOException e)
						{
							Log.e("bs", "close bluetooth socket exception", e);
						}
					}
					BluetoothInterface.mBTsock = null;
					mBTSock = null;

					final boolean[] connectOver = new boolean[1];
					// Connecting runs on its own thread so the caller can give up after
					// BTC_TIMEOUT; connectOver is set once the connect returns or throws an
					// Exception.
					Thread t = new Thread() {
						@Override
						public void run() {
							try {
								Looper.prepare();
								BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
								BluetoothDevice lBTDevice = BluetoothAdapter
										.getDefaultAdapter()
										.getRemoteDevice(BluetoothInterface.blueTooth);
								SDCommInterface.mBTSock = BluetoothInterface
										.createAndConnectSocket(lBTDevice,
												BluetoothInterface.BT_UUID);
							} catch (Exception e) {
								Log.e("bs", "connect bluetooth socket exception",
										e);
							} 
							
							connectOver[0] = true;
						}
					};
					timer = System.currentTimeMillis();
					t.start();
					while (((connectOver[0] == false))
							&& ((System.currentTimeMillis() - timer) < BTC_TIMEOUT))
					{
						SystemClock.sleep(10);
					}
					
					// Null here means the connect threw or did not finish within 10 s; the result
					// returned then has every field at its default.
					if (mBTSock == null)
					{
						status = Status.BLUETOOTH_SOCKET_CONNECTION_TIMEOUT;
						return result;
					}
				}
			}
			
			status = Status.BLUETOOTH_SOCKET_CONNECTED;
			
			SendReceiveResult receiveResult = new SendReceiveResult();
			// The drain waits 2 s and then reads with the normal receive logic; the bytes it gets
			// are only logged, never handed to the caller.
			if(!preIsSuccess){
				EnvironmentUtil.log(ConstantCM.TAG, "清除上一次的数据", LogType.INFO);
				timer = System.currentTimeMillis();
				while ((System.currentTimeMillis() - timer) < 2000)
				{
					SystemClock.sleep(10);
				}
				receiveResult = receiveData(pTimeout);
				// Nothing left to clear is no error: only a lost connection stops the send.
				if (!Status.BLUETOOTH_SOCKET_CONNECTION_LOST.equals(status)) {
					status = Status.BLUETOOTH_SOCKET_CONNECTED;
				}
				preIsSuccess = true;
			}
			
			// After a drain, only a lost connection can leave status other than connected, and in
			// that case the drain's error result is returned.
			if (!Status.BLUETOOTH_SOCKET_CONNECTED.equals(status)){
				return receiveResult;
			} else {
				// Sleeps in 10 ms steps until pDelay ms have passed, then writes.
				timer = System.currentTimeMillis();
				while ((System.currentTimeMillis() - timer) < pDelay)
				{
					SystemClock.sleep(10);
				}
			}
			result = sendData(pData, pDelay);
			
			// A failed write is not followed by a read; the result already carries the
			// SendErrorInfo.
			if (Status.BLUETOOTH_SOCKET_CONNECTION_LOST.equals(status))
			{
				return result;
			}

			receiveResult = receiveData(pTimeout);
			if (receiveResult.getCommunicationErrorInfo() != null)
			{
				result.setCommunicationErrorInfo(receiveResult
						.getCommunicationErrorInfo());
			} else
			{
				result.setReceptionSucceed(receiveResult.isReceptionSucceed());
				result.setReceptionTime(receiveResult.getReceptionTime());
				result.setReceptionData(receiveResult.getReceptionData());
			}
			EnvironmentUtil.log(ConstantCM.TAG, "发送信息接受结果：" + result ,LogType.INFO);
			return result;
		}
	}
	
	private static SendReceiveResult sendData(String pData, int pDelay){
		EnvironmentUtil.log(ConstantCM.TAG, "发送数据：" + pData ,LogType.INFO);
		EnvironmentUtil.log("SmartDiag-CM-S", "TX:" + pData ,LogType.INFO);
		SendReceiveResult result = new SendReceiveResult();
		OutputStream os = null;
		try {
			os = mBTSock.getOutputStream();
			os.write(Converter.hexStrToBytes(pData));
			os.flush();

			result.setEmissionTime(new Timestamp(System.currentTimeMillis()));
			result.setEmissionData(pData);
			result.setEmissionSucceed(true);
		} catch (IOException e1) {
			Log.e("bs", "write to output stream exception", e1);
			try
			{
				if (os != null)
					os.close();
			} catch (IOException e11)
			{
				e11.printStackTrace();
				Log.e("bs", "close output stream exception", e11);
			}

			// A write failure marks the connection lost, which also forces a reconnect on the next
			// exchange.
			status = Status.BLUETOOTH_SOCKET_CONNECTION_LOST;
			SendErrorInfo sei = new SendErrorInfo();
			sei.setDelayValue(pDelay);
			sei.setStatus(status);
			sei.setErrorReason("Write to OutputStream getting from BluetoothSocket throws IOException");
			result.setCommunicationErrorInfo(sei);
		} catch (NullPointerException e) {
			EnvironmentUtil.log(ConstantCM.TAG, "发生空指针异常",LogType.ERROR, e);
		}
		return result;
	}
	
	/**
	 * Reads one frame by polling available() until it is complete, watchdog t reports pTimeout
	 * elapsed, or interByteTimer reports a stall; then verifies the checksum and returns the
	 * payload.
	 */
	private static SendReceiveResult receiveData(final int pTimeout){
		SendReceiveResult result = new SendReceiveResult();
		InputStream is = null;
		
		final boolean[] timeout = new boolean[1];
		final long now = System.currentTimeMillis();
		// Watchdog that sleeps until pTimeout ms from now have passed and then sets timeout[0]; an
		// earlier interrupt leaves the flag false.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()
						&& (System.currentTimeMillis() - now < pTimeout)) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}

				if ((System.currentTimeMillis() - now) >= pTimeout) {
					synchronized (LOCK) {
						timeout[0] = true;
					}
				}
			}
		});
		t.start();

		try {
			// Grows with every chunk; it may end longer than the frame, and bytes past
			// receiveDataLength are ignored.
			byte[] data = new byte[] {};
			boolean done = false;
			int size = 0;
			byte[] buffer = null;
			is = mBTSock.getInputStream();
			int receiveDataLength = 0;
			boolean begin = false;
			final boolean[] interByteTimedOut = new boolean[1];
			boolean isReadLength = false;
			// Stall timer that sets interByteTimedOut[0] once interByteTimeOutMillis pass from
			// stallStart without an interrupt.
			Thread interByteTimer = new Thread() {
				long stallStart = 0;
				
				// Each call resets stallStart, but the thread is started only while it is still
				// NEW, that is on the first call.
				@Override
				public void start(){
					stallStart = System.currentTimeMillis();
					if (getState() == State.NEW) {
						super.start();
					}
				}
				
				@Override
				public void run() {
					while (!Thread.currentThread().isInterrupted()
							&& (System.currentTimeMillis() - stallStart < interByteTimeOutMillis)) {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
					
					if ((System.currentTimeMillis() - stallStart) >= interByteTimeOutMillis) {
						synchronized (LOCK) {
							interByteTimedOut[0] = true;
						}
					}
				}
			};
			while (!done) {
				if ((size = is.available()) != 0) {
					buffer = new byte[size];
					is.read(buffer);
					data = Util.concat(data, buffer);
				}
				if(!isReadLength){
					if(data != null && data.length >= 3){
						// Frame length: payload length plus two length bytes, flag byte and checksum
						String receiveLengthHexString = Converter.byteToHexStr(data[0]) + Converter.byteToHexStr(data[1]);
						// Leading bytes 00 02 give 2 + 4 = 6 bytes for the whole frame.
						receiveDataLength = Integer.parseInt(receiveLengthHexString, 16) + 4;
						
						isReadLength =true;
					}
				}
				
				// The stall timer is armed only once the length is known and the frame is still
				// short; before that receiveDataLength is 0, so only the overall timeout ends a
				// silent wait.
				if(data != null && data.length < receiveDataLength){ 
					if(size == 0){ 
						if(!begin){
							begin = true;
							interByteTimer.start();
						} else{
							if(interByteTimedOut[0]){
								done = true;
							}
						}
					}
				} 
				
				// Fresh bytes during a stall clear begin and interrupt the timer, so that gap is
				// not counted.
				if(size != 0 && begin && !interByteTimedOut[0]){
						begin = false;
						if (interByteTimer.isAlive()) {
							interByteTimer.interrupt();
						}
				}
				
				synchronized (LOCK) {
					if(data != null && receiveDataLength !=0 && data.length >= receiveDataLength){
						done = true;
					}
					if (timeout[0]) {
						done = true;
					} 
				}
			}
			if (t.isAlive()) {
				t.interrupt();
			}
			
			
			EnvironmentUtil.log(ConstantCM.TAG, "接收的数据：" +Converter.bytesToHexStr(data) ,LogType.INFO);
			EnvironmentUtil.log("SmartDiag-CM-S", "RX:" + Converter.bytesToHexStr(data) ,LogType.INFO);
			// A short frame marks the stream for draining on the next call; a timeout with no
			// bytes at all leaves receiveDataLength 0 and preIsSuccess unchanged.
			if(data.length < receiveDataLength){ 
				preIsSuccess = false;
			}
			if ((timeout[0] == false) && (interByteTimedOut[0] == false))
			{
				byte[] tempData = new byte[receiveDataLength - 1];
				System.arraycopy(data, 0, tempData, 0, receiveDataLength - 1);
				
				int receiveActualCheckSum = Converter.hexStringToCheckSum(Converter.bytesToHexStr(tempData));
				// For frame 00 02 00 10 01 13, the first five bytes XOR to 0x13, which matches the
				// last byte, so the payload is bytes 3 and 4, "10 01".
				int receiveCheckSum = Integer.parseInt(Converter.byteToHexStr(data[receiveDataLength-1]), 16);
				if(receiveActualCheckSum == receiveCheckSum){
					result.setReceptionSucceed(true);
					result.setReceptionTime(new Timestamp(System.currentTimeMillis()));
					byte[] payloadData = new byte[receiveDataLength-4];
					System.arraycopy(data, 3, payloadData, 0, receiveDataLength-4);
					EnvironmentUtil.log(ConstantCM.TAG, "接收的真实数据：" +Converter.bytesToHexStr(payloadData) ,LogType.INFO);
					result.setReceptionData(Converter.bytesToHexStr(payloadData));
					return result;
				} else{
					status = Status.BLUETOOTH_CHECKSUM_ERROR;
					ReceiveErrorInfo rei = new ReceiveErrorInfo();
					rei.setStatus(status);
					rei.setErrorReason("CheckSum error");
					rei.setTimeoutValue(pTimeout);
					result.setCommunicationErrorInfo(rei);
					return result;
				}
			} else{
				// A stall takes precedence over the overall timeout when both flags are set.
				if(interByteTimedOut[0]){
					status = Status.BLUETOOTH_NOT_COMPLETE;
	
					ReceiveErrorInfo rei = new ReceiveErrorInfo();
					rei.setStatus(status);
					rei.setTimeoutValue(interByteTimeOutMillis);
					rei.setErrorReason(interByteTimeOutMillis
							+ " ms reception timeout,Not all data bytes of the payload are received");
					result.setCommunicationErrorInfo(rei);
					return result;
				} else{
					status = Status.BLUETOOTH_RECEIVE_TIMEOUT;
	
					ReceiveErrorInfo rei = new ReceiveErrorInfo();
					rei.setStatus(status);
					rei.setTimeoutValue(pTimeout);
					rei.setErrorReason(pTimeout + " ms reception timeout");
					result.setCommunicationErrorInfo(rei);
					return result;
				}
			}
		} catch (IOException e) {
			if (t.isAlive()) {
				t.interrupt();
			}
			try {
				if (is != null)
					is.close();
			} catch (IOException e1) {
				Log.e("bs", "close input stream exception", e1);
			}

			status = Status.BLUETOOTH_SOCKET_CONNECTION_LOST;

			ReceiveErrorInfo rei = new ReceiveErrorInfo();
			rei.setStatus(status);
			rei.setErrorReason("IOException thrown when trying to read");
			rei.setTimeoutValue(pTimeout);
			result.setCommunicationErrorInfo(rei);
		} catch (NullPointerException e) {
			EnvironmentUtil.log(ConstantCM.TAG, "发生空指针异常",LogType.ERROR, e);
		}
		return result;
	}
	
	/**
	 * Longest silence, in ms, allowed between chunks once a frame has started and its length is
	 * known.
	 */
	static private int interByteTimeOutMillis = 500;
	
	/**
	 * Resetting status to BLUETOOTH_NOT_INITIALIZED makes the next sendAndReceiveData build a new
	 * connection.
	 */
	public static void disconnect(){
		try {
			status = Status.BLUETOOTH_NOT_INITIALIZED;
			if(mBTSock != null){
				mBTSock.close();
			}
		} catch (IOException e) {
			Log.e("bs", "close bluetooth socket exception", e);
		}
		mBTSock = null;
	}
	
}
