/*
 * Manages one Bluetooth serial-port (RFCOMM) connection and reports everything to a Handler.
 * connect() starts ConnectThread, which opens the socket off the caller's thread and then calls
 * connected(). connected() starts ConnectedThread, which reads in a loop and forwards each chunk.
 * State changes, received and sent data, the device name and toast texts all reach the Handler
 * under the MESSAGE_ codes. Synchronized methods guard mState and the two thread fields. A failed
 * connect or a dropped link calls notiReset, which returns the service to STATE_LISTEN.
 */
package kr.co.belvetro.unit.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth connections with other devices. It has a
 * thread for connecting with a device, and a thread for performing data transmissions when connected.
 */
public class BluetoothService {

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/**
	 * Message codes are spaced 100 apart (100 to 600) and travel in Message.what.
	 */
	public static final int MESSAGE_STATE_CHANGE = 100;
	public static final int MESSAGE_READ = MESSAGE_STATE_CHANGE + 100;
	public static final int MESSAGE_WRITE = MESSAGE_READ + 100;
	public static final int MESSAGE_DEVICE_NAME = MESSAGE_WRITE + 100;
	public static final int MESSAGE_TOAST = MESSAGE_DEVICE_NAME + 100;
	public static final int MESSAGE_CLEAR = MESSAGE_TOAST + 100;

	/**
	 * Standard Serial Port Profile service UUID.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;

	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothService(Context context, Handler handler) {

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}
	
	private void LOGE(String msg, IOException e) {
		Log.e("TAG", "[ERROR] BT_SVC : " + msg, e);
	}
	
	private void LOG(String msg) {
		Log.d("TAG", "BT_SVC : " + msg);
	}

	public synchronized void setState(int state) {
		
		LOG("setState() " + mState + " -> " + state);
		mState = state;
		// arg1 carries the new state; arg2 is always -1.
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();

	}

	public synchronized int getState() {
		return mState;
	}

	public synchronized void start() {
		
		LOG("start");
		
		clearThread(true);
		setState(STATE_LISTEN);
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {

		// A pending connect attempt is cancelled only while connecting; an existing connected
		// thread is always closed.
		clearThread(mState == STATE_CONNECTING);
		
		// secure only picks the "Secure"/"Insecure" label used in logs and the thread name; the
		// socket is created the same way either way.
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	public synchronized void connected(BluetoothSocket socket, String devName, String socketType) {
		
		LOG("connected, Socket Type:" + socketType);
		
		clearThread(true);
		
		mConnectedThread = new ConnectedThread(socket, socketType);
		mConnectedThread.start();
		
		// The receiver must read the device name under the key "BS100".
		notiData(MESSAGE_DEVICE_NAME, "BS" + MESSAGE_STATE_CHANGE, devName);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
				
		LOG("stop");
		clearThread(true);
		setState(STATE_NONE);
	}

	private void clearThread(boolean con) {
		
		if (con && (mConnectThread != null)) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private ConnectedThread getThread() {
		
		ConnectedThread r;
		
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			// The thread is returned only while connected. The snapshot is taken under the lock,
			// so write() itself runs unsynchronized.
			r = (mState == STATE_CONNECTED) ? mConnectedThread : null;
		}
		
		return r;
	}

	public void read() {
		LOG("read() called but Not support");
	}

	public void write(byte[] out) {
		
		ConnectedThread r = getThread();
		
		// When not connected, the bytes are dropped without any notice.
		if(r!= null) {
			r.write(out);
		}
	}

	//======================================================================	
	private class ConnectThread extends Thread {

		private final BluetoothSocket mmSocket;
		private String mSocketType;
		private String devName;

		public ConnectThread(BluetoothDevice device, boolean secure) {

			BluetoothSocket tmp = null;

			devName = device.getName();
			mSocketType = secure ? "Secure" : "Insecure";

			try {
				tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);			
			} catch (IOException e) {
				LOGE("Socket Type: " + mSocketType + "create() failed", e);
			}
			
			mmSocket = tmp;
		}

		public void run() {
			setName("ConnectThread" + mSocketType);
			
			// Discovery is stopped first because it competes with the connection attempt.
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (IOException e) {
				try {
					mmSocket.close();
				} catch (IOException e2) {
					LOGE("unable to close() " + mSocketType + " socket during connection failure", e2);
				}
				
				// notiReset reports the failure and puts the service back into STATE_LISTEN.
				notiReset("UNABLE TO CONNECT");
				return;
			}

			// The field is cleared before connected() runs, so its clearThread(true) does not
			// close the socket this thread just opened.
			synchronized (BluetoothService.this) {
				mConnectThread = null;
			}

			connected(mmSocket, devName, mSocketType);
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				LOGE("close() of connect " + mSocketType + " socket failed", e);
			}
		}
	}

	//============================================================	
	private class ConnectedThread extends Thread {
	
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket, String socketType) {

			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				LOGE("temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {

			// buffer is a 1024-byte ring. index is where the next byte goes; chunkStart is where the
			// current chunk began.
			byte[] readBuffer = new byte[1024];
			byte[] buffer = new byte[1024];
			
			int index = 0;
			
			// start index of the latest chunk in the ring buffer
			int chunkStart = 0;

			// Keep listening to the InputStream while connected
			while (true) {
				try {
					// Read from the InputStream
					int len = mmInStream.read(readBuffer);
					
					// Received bytes are appended to the ring at index, wrapping past 1023 back to
					// 0.
					for(int i= 0; i< len; i++) {
						buffer[index] = readBuffer[i];
						index = (index + 1)%1024;
					}
					
					notiHandleRead(MESSAGE_READ, buffer, len, chunkStart, index);
					
					// For example, chunkStart 1000 with len 50 wraps to 26, the start of the next chunk.
					chunkStart = (chunkStart + len)%1024;					

				} catch (IOException e) {
					// read() throws when the socket is closed, either by cancel() or by the remote
					// side. The loop then ends after resetting the service.
					notiReset("DISCONNECTED");
					break;
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				// The message carries the caller's own array as obj, with arg1 set to -1.
				notiHandle(MESSAGE_WRITE, buffer, -1);
			} catch (IOException e) {
				LOGE("Exception during \t", e);
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				LOGE("close() of connect socket failed", e);
			}
		}
		
		private void notiHandle(int what, byte[] data, int len ) {
			mHandler.obtainMessage(what, len, -1, data).sendToTarget();
		}	
		
		private void notiHandleRead(int what, byte[] data, int len, int iStart, int iEnd ) {
			
			// A fresh 1024-byte array is used, and only its first len bytes are valid. The ring is
			// copied from iStart with wrap, e.g. iStart 1000 and len 50 take bytes 1000 to 1023
			// and then 0 to 25.
			byte[] readData = new byte[1024];
			
			for(int i= 0; i< len; i++) {
				readData[i] = data[(iStart + i)%1024];
			}
			
			mHandler.obtainMessage(what, len, -1, readData).sendToTarget();
		}
	}
	
	//============================================
	private void notiData(int what, String key, String value) {
		
		// Unlike the data messages, the text travels in a Bundle under the given key.
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
				
		mHandler.sendMessage(msg);
	}
	
	private void noti(String toast) {
		notiData(MESSAGE_TOAST, "toast", toast);
	}
	
	private void notiReset(String toast) {
		
		noti(toast);
		
		// start() cancels the connected thread and switches to STATE_LISTEN. MESSAGE_CLEAR is sent
		// after the reset, carrying the same text.
		start();
		notiData(MESSAGE_CLEAR, "toast", toast);
	}	
}
