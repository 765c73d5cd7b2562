package com.zentator.chickenvsduckbtduel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth link to the other player. It listens on this game's RFCOMM service record,
 * connects to a chosen device, and reports to BltDuel's handler: states in arg1 of
 * MESSAGE_STATE_CHANGE (0 idle, 1 listening, 2 connecting, 3 connected), the peer's name, every
 * read and write, and a failed connect or a lost link as a toast.
 */
public class BluetoothChatService {

	// Service record of this game
	private static final String NAME = "BltDuel";
	private static final UUID MY_UUID = UUID.fromString("788cac5c-cce4-417d-b7f9-b264e1442702");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(BltDuel.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Ends any link or connect and listens for a peer, in a thread.
	 */
	public synchronized void start() {
		cancel(false);
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/**
	 * Connects to the device's service record in a thread; listening goes on until it connects.
	 */
	public synchronized void connect(BluetoothDevice device) {
		cancel(false);
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Starts reading from the new link and ends listening and connecting.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancel(true);
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		report(BltDuel.MESSAGE_DEVICE_NAME, BltDuel.DEVICE_NAME, device.getName());
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancel(true);
		setState(STATE_NONE);
	}

	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * Ends the connect and the link threads, and the listening one too when all is set.
	 */
	private void cancel(boolean all) {
		if (mConnectThread != null) {
			close(mConnectThread.mmSocket);
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			close(mConnectedThread.mmSocket);
			mConnectedThread = null;
		}
		if (all && (mAcceptThread != null)) {
			// close() ends a waiting accept; the interrupt ends one that has no socket to close yet
			mAcceptThread.interrupt();
			close(mAcceptThread.mmServerSocket);
			mAcceptThread = null;
		}
	}

	/**
	 * A failed connect or a lost link is told as a toast and the service listens again; a thread
	 * that was already cancelled tells nothing.
	 */
	private synchronized void failed(Thread thread, String text) {
		if ((thread != mConnectThread) && (thread != mConnectedThread))
			return;
		report(BltDuel.MESSAGE_TOAST, BltDuel.TOAST, text);
		start();
	}

	private void report(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	private class AcceptThread extends Thread {
		volatile BluetoothServerSocket mmServerSocket;

		public void run() {
			BluetoothSocket socket;
			try {
				mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
				socket = mmServerSocket.accept();
			} catch (IOException e) {
				return;
			}
			// One peer at a time: the record closes until the service listens again.
			close(mmServerSocket);
			synchronized (BluetoothChatService.this) {
				if (mAcceptThread != this) {
					close(socket);
					return;
				}
				mAcceptThread = null;
				connected(socket, socket.getRemoteDevice());
			}
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			// A running scan slows the connection down
			mAdapter.cancelDiscovery();
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				close(mmSocket);
				failed(this, "Unable to connect device");
				return;
			}
			synchronized (BluetoothChatService.this) {
				if (mConnectThread != this) {
					close(mmSocket);
					return;
				}
				mConnectThread = null;
				connected(mmSocket, mmDevice);
			}
		}
	}

	private class ConnectedThread extends Thread {
		final BluetoothSocket mmSocket;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mmSocket.getInputStream();
				int bytes;
				while ((bytes = in.read(buffer)) >= 0) {
					// The handler reads the bytes later on the main thread, so it gets a copy
					mHandler.obtainMessage(BltDuel.MESSAGE_READ, bytes, -1,
							Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
			}
			failed(this, "Device connection was lost");
		}

		void write(byte[] buffer) {
			try {
				// Out at once: the peer reads each frame on its own
				mmSocket.getOutputStream().write(buffer);
				mmSocket.getOutputStream().flush();
				mHandler.obtainMessage(BltDuel.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
			}
		}
	}
}
