/*
 * Keeps one Bluetooth RFCOMM link to a device that ends its replies with ACK or NAK bytes, and
 * passes received text to registered observers. The constructor listens for adapter state changes;
 * doDiscovery adds found and finished broadcasts and hands the unpaired devices it found to a
 * DoDiscoveryCallback. start runs an AcceptThread that waits for incoming links, and connect runs
 * a ConnectThread and blocks until it succeeds or fails. Both paths end in connected, which starts
 * a ConnectedThread to read and a WriterThread to send queued commands. The two threads coordinate
 * through mMonitor, mResponseValue and ReadBarcodeFlag, while mState changes only under the
 * service lock.
 */
package jp.co.melrodor.opnsdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.melrodor.opnsdk.callback.DoDiscoveryCallback;
import jp.co.melrodor.opnsdk.callback.IBluetoothCallback;
import jp.co.melrodor.opnsdk.observer.IBluetoothObserver;

public class BluetoothService extends BroadcastReceiver {
	private static final String TAG = "BluetoothService";
	private static final boolean D = true;
	/**
	 * Static and shared by every instance: getBytesFrom, getStringFrom and the reader's decoding
	 * all use it, so setCharSet changes the encoding for all of them at once.
	 */
	protected static Charset mCharSet = Charset.forName("Shift-jis");

	// 常数
	private static final String NAME_SECURE = "BluetoothChatSecure";
	/**
	 * Used both by AcceptThread to listen and by ConnectThread to open outgoing sockets, so both
	 * directions use the same service record.
	 */
	private static final UUID MY_UUID_SECURE = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// 成员变量
	private final BluetoothAdapter mAdapter;

	/**
	 * Called back on the handler's thread by postObserver; addObserver skips an observer the list
	 * already contains (by equals).
	 */
	protected List<IBluetoothObserver> observers = new ArrayList<IBluetoothObserver>();

	/**
	 * Callbacks are one-shot: executeCallback removes each one after it runs, and stop clears the
	 * whole list.
	 */
	protected List<IBluetoothCallback<?>> callbackList = new ArrayList<IBluetoothCallback<?>>();

	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private WriterThread mWriterThread;
	private Set<BluetoothDevice> mFoundDevices;
	private BluetoothDevice mConnetedDevice;
	/**
	 * Shared lock: WriterThread holds it while it sends a command list and waits on it for a
	 * reply, ConnectedThread notifies it on every ACK or NAK, and onReceive holds it while
	 * scanning callbacks.
	 */
	private final Object mMonitor = new Object();

	// 当前的连接状态
	private BluetoothServiceState mState;

	/**
	 * The last ACK or NAK byte the reader saw; it is overwritten on each reply and never reset
	 * between commands.
	 */
	private byte mResponseValue;

	private long lastReadTime = System.currentTimeMillis();
	/**
	 * Set to "start" by WriterThread after it sends the barcode-read command, and to "end" by the
	 * reader when a frame without STX completes, or by TimeoutTask after 3 s. It is volatile
	 * because WriterThread polls it from another thread.
	 */
	private volatile String ReadBarcodeFlag = "init"; // バーコード読み取り状態 (init / start / end)
	private Timer rbTimer;

	protected Context context = null;

	public static byte ESC =0x1b; //ESCコード
	public static byte CR =0x0d; //CRコード

	/**
	 * The reader treats a chunk that ends in ACK or NAK as a complete reply. After an STX, it
	 * keeps reading until an ACK appears.
	 */
	public static byte ACK = 0x6;
	public static byte NAK = 0x15;
	public static byte STX = 0x2;
	public static byte ETX = 0x3;
	
	public static Charset getCharSet() {
		return mCharSet;
	}

	/**
	 * Encodes with the current charset's name. A null string or an unknown charset throws inside
	 * the try, is logged, and null is returned.
	 */
	public static byte[] getBytesFrom(String str) {
		byte[] result = null;

		try {
			result = str.getBytes(getCharSet().name());
		} catch (Exception ex) {
			Log.e(TAG, "getBytesFrom Error : " + ex.getMessage());
		}
		return result;
	}

	/**
	 * The decoding counterpart of getBytesFrom; null bytes or a failed decode also return null
	 * after logging.
	 */
	public static String getStringFrom(byte[] bytes) {
		String result = null;

		try {
			result = new String(bytes, getCharSet().name());
		} catch (Exception ex) {
			Log.e(TAG, "getStringFrom Error : " + ex.getMessage());
		}
		return result;
	}

	public static void setCharSet(Charset charSet) {
		mCharSet = charSet;
	}

	/**
	 * 构造函数。准备新的蓝牙环境
	 */
	public BluetoothService(Context context) {
		this.context = context;
		// getDefaultAdapter returns null on hardware without Bluetooth, which is why nearly every
		// method checks mAdapter first.
		mAdapter = BluetoothAdapter.getDefaultAdapter();

		mState = BluetoothServiceState.none;
		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered on the application context so the receiver is not tied to the caller's
		// Activity; onReceive uses this filter to call stop when the adapter turns off.
		context.getApplicationContext().registerReceiver(this, filter);
	}

	/**
	 * 注册callback
	 * 
	 * @param callback
	 */
	protected void addCallback(IBluetoothCallback<?> callback) {
		// Duplicate registrations are ignored, so a callback that is passed twice still runs once.
		if (!callbackList.contains(callback)) {
			callbackList.add(callback);
		}
	}

	/**
	 * 注销callback
	 * 
	 * @param callback
	 */
	protected void removeCallback(IBluetoothCallback<?> callback) {
		this.callbackList.remove(callback);
	}

	public void clearCallback() {
		this.callbackList.clear();
	}

	/**
	 * 注册observer
	 * 
	 * @param observer
	 */
	public void addObserver(IBluetoothObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	/**
	 * 注销observer
	 * 
	 * @param observer
	 */
	public void removeObserver(IBluetoothObserver observer) {
		observers.remove(observer);
	}

	/**
	 * 返回连接的蓝牙设备
	 * 
	 * @return
	 */
	public BluetoothDevice getConnetedDevice() {
		return mConnetedDevice;
	}

	/**
	 * Handler() binds to the Looper of the constructing thread, so every observer and callback
	 * call runs on that thread; the service must be built on a thread that has a Looper, normally
	 * the main thread.
	 */
	Handler handler = new Handler();

	/**
	 * 向Obsever 通知Bluetooth连接的变化
	 * 
	 * @param postType
	 */
	protected void postObserver(
			final int postType, final Object... obj) {
		// UIThreadにて実行
		handler.post(new Runnable() {
			// The observer list is read when the Runnable runs, not when it is posted, so an
			// observer added in between also receives the event.
			public void run() {
				for (IBluetoothObserver o : observers) {
					postObserver(o, postType, obj);
				}
			}
		});
	}

	/**
	 * Returns true only when canExecute accepts the parameter. The callback then runs later on the
	 * handler thread and unregisters itself, so a null or rejecting callback returns false and
	 * stays registered.
	 */
	protected <T> boolean executeCallback(final IBluetoothCallback<T> callback,
			final T parameter) {
		if (callback == null)
			return false;

		if (callback.canExecute(parameter)) {
			// UIThreadにて実行
			handler.post(new Runnable() {
				public void run() {
					System.out.println("call callback " + callback.toString());
					callback.execute(parameter);
					removeCallback(callback);
				}
			});
			return true;
		}

		return false;
	}

	protected void postObserver(IBluetoothObserver observer,
			int postType, Object... obj) {
		// obj[0] must be a BluetoothDevice for POST_CONNECTED and a String for POST_RECEIVE; an
		// unknown postType is ignored.
		switch (postType) {
		case POST_CONNECTED:
			observer.connected((BluetoothDevice) obj[0]);
			break;
		case POST_CONECT_FAILED:
			observer.connectFailed();
			break;
		case POST_CONNECTION_LOST:
			observer.connectionLost();
			break;
		case POST_RECEIVE:
			receive(observer, (String) obj[0]);
			break;
		}
	}

	private void receive(IBluetoothObserver observer, String msg) {
		observer.receive(msg);
	}

	private Context mContext;
	private static final int REQUEST_ENABLE_BT = 3;

	/**
	 * デバイス検出処理をReceiverに登録する。 検出処理の実行前に要呼び出し。
	 * 
	 * @param context
	 */
	private void registerDeviceFoundReceiver(Context context) {
		// Remembers the context so cancelDiscovery and onReceive unregister from the same one.
		// unregisterReceiver(this) on it removes every filter this receiver registered there.
		mContext = context;
		if (mAdapter != null) {
			// Register the BroadcastReceiver
			IntentFilter filter = new IntentFilter(
					BluetoothDevice.ACTION_FOUND);
			context.registerReceiver(this, filter);

			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(this, filter);
		}
	}

	/**
	 * 登録したReveiverを解除する。 デバイス検出処理後に要呼び出し。
	 */
	private void unRegisterDeviceFoundReceiver(Context context) {
		try {
			// Exceptions are swallowed because unregisterReceiver throws IllegalArgumentException
			// when this receiver is not registered on the context.
			context.unregisterReceiver(this);
		} catch (Exception ex) {
		}
	}

	/**
	 * デバイスがBluetoothを使える環境かを返す。
	 * 
	 * @return
	 */
	public boolean hasBluetoothAdapter() {
		if (mAdapter != null)
			return true;
		return false;
	}

	public boolean showBluetoothSetting(Context context) {
		// Returns true only when the enable prompt was launched. FLAG_ACTIVITY_NEW_TASK is
		// required because the context need not be an Activity.
		if (mAdapter != null && !isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(enableIntent);
			return true;
		}
		return false;
	}

	public boolean isEnabled() {
		if (mAdapter != null)
			return mAdapter.isEnabled();
		return false;
	}

	public boolean showBluetoothSetting(Activity activity) {
		if (!this.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The user's answer comes back in the Activity's onActivityResult with request code
			// REQUEST_ENABLE_BT (3).
			activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			return true;
		}
		return false;
	}

	/** 已请求设为可探测状态时" true"返回 */
	public boolean showDiscoverable(Context context) {
		if (mAdapter != null && !isDiscoverable()) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Asks for 300 seconds of discoverability. If the device is already discoverable or
			// has no adapter, a toast explains why nothing was started and false is returned.
			discoverableIntent.putExtra(
							BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			context.startActivity(discoverableIntent);
			return true;
		} else if (mAdapter != null) {
			Toast.makeText(context, R.string.already_discoverable,Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, R.string.btadapter_unsupport,Toast.LENGTH_LONG).show();
		}

		return false;
	}

	/** 蓝牙设备是可探测范围时" true"返回 */
	public boolean isDiscoverable() {
		if (mAdapter != null) {
			// Only SCAN_MODE_CONNECTABLE_DISCOVERABLE counts; a mode that is merely connectable
			// returns false.
			if (mAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
				return true;
			}
		}
		return false;
	}

	/** 返回已配对的蓝牙设备 */
	public Set<BluetoothDevice> getPairedDevices() {
		if (mAdapter != null) {
			// Returns null, not an empty set, when there is no adapter.
			return mAdapter.getBondedDevices();
		}
		return null;
	}

	/**
	 * 从周围的Bluetooth设备检测设备列表。
	 * 
	 * callback参数必须。
	 * 
	 * @param callback
	 */
	public void doDiscovery(final Context context,
			DoDiscoveryCallback callback) {
		if (D)
			Log.d(TAG, "doDiscovery()");

		if (mAdapter == null)
			return;

		// If we're already discovering, stop it
		cancelDiscovery();

		// The order matters: an earlier scan is cancelled first, then the receivers and callback
		// are registered and a fresh result set is made, all before startDiscovery, so no
		// ACTION_FOUND can reach a stale set.
		mContext = context;
		registerDeviceFoundReceiver(mContext);
		this.addCallback(callback);

		// 检测到的设备集合
		mFoundDevices = new HashSet<BluetoothDevice>();

		// Request discover from BluetoothAdapter
		mAdapter.startDiscovery();
	}

	/**
	 * デバイス検出を中止する Cancel discovery so it doesn't slow down the connection
	 */
	public void cancelDiscovery() {
		// The receivers are unregistered only when a scan is actually running; if the adapter is
		// idle, they stay registered.
		if (mAdapter != null && mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
			unRegisterDeviceFoundReceiver(mContext);
		}
	}

	/**
	 * Receiverがインテントを受け取った時
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// Bonded devices are skipped, so the discovery callback receives only unpaired
			// devices; paired ones come from getPairedDevices.
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				mFoundDevices.add(device);
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// Discovery has finished
			if (D)
				Log.d(TAG, "Discovery finished ： " + mFoundDevices.size());

			// The first DoDiscoveryCallback that accepts the set receives it, and the receivers
			// are then dropped. If none accepts, the receivers stay registered and the callbacks
			// remain in the list.
			synchronized (mMonitor) {
				for (IBluetoothCallback<?> parentCallback : callbackList) {
					if (parentCallback instanceof DoDiscoveryCallback) {
						DoDiscoveryCallback callback = (DoDiscoveryCallback) parentCallback;
						if (executeCallback(callback, mFoundDevices)) {
							unRegisterDeviceFoundReceiver(mContext);
							return;
						}
					}
				}
			}

		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// A missing extra defaults to 0; only STATE_OFF reacts, by stopping every thread.
			int state = intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE, 0);
			Log.v(TAG, "STATE CHANGE:" + state);
			if (BluetoothAdapter.STATE_OFF == state) {
				stop();
			}
		}
	}

	/**
	 * 设置应答值
	 */
	private synchronized void setResponseValue(byte response) {
		if (D)
			Log.d(TAG, "setResponseValue() ");
		// Synchronized together with getResponseValue, so the reader's write is seen by the
		// WriterThread that checks it.
		mResponseValue = response;
	}

	/**
	 * Return the last response value.
	 */
	public synchronized byte getResponseValue() {
		return mResponseValue;
	}

	/**
	 * 返回当前的连接状态
	 */
	public synchronized BluetoothServiceState getState() {
		return mState;
	}

	/**
	 * 设置当前的连接状态
	 */
	private synchronized void setState(BluetoothServiceState state) {
		if (D)
			Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
	}

	/**
	 * 线程启动。
	 */
	public synchronized void start() {
		if (D)
			Log.d(TAG, "start");

		// Does nothing while Bluetooth is off. Otherwise it drops any outgoing attempt and live
		// connection, keeps an AcceptThread that already exists, and moves to listen.
		if (mAdapter == null || !mAdapter.isEnabled())
			return;

		// 取消后试图连接的线程
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// 取消正在运行的连接线程
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// 开始启动thread来听claient机器
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}

		// Bluetooth连接状态的更新
		setState(BluetoothServiceState.listen);
	}

	/**
	 * 与指定的设备连接。 connect device
	 * 
	 * @param address
	 *            The address of the BluetoothDevice to connect
	 * @param secure
	 *            Socket Security type - Secure (true) , Insecure (false)
	 */
	public synchronized void connect(String address, boolean secure) {
		// A null address is rejected here; getRemoteDevice itself throws IllegalArgumentException
		// for a malformed address.
		if (mAdapter == null)
			return;

		if (address == null)
			throw new IllegalArgumentException("addressはNullです。");

		BluetoothDevice device = mAdapter.getRemoteDevice(address);
		// 连接到指定的设备
		connect(device, secure);
	}

	/**
	 * Blocks the caller, while holding the service lock, until ConnectThread reports success or
	 * failure.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		Log.d(TAG, "connect to: " + device);
		if (mAdapter == null)
			return;

		// 取消尝试连接这个threaed，如果有
		if (mState == BluetoothServiceState.connecting) {
			// A pending attempt is cancelled only when the state is connecting.
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
		}

		// 取消正在运行的连接
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// 给一个连接启动的线程与一个指定的设备
		mConnectThread = new ConnectThread(device, secure);
		// 更新连接状态
		setState(BluetoothServiceState.connecting);
		// start is called while this thread's monitor is held, so ConnectThread cannot reach its
		// notifyAll before wait releases the monitor. That ordering keeps the wakeup from being
		// lost, and both the success and failure paths notify.
		synchronized (mConnectThread) {
			mConnectThread.start();
			try {
				mConnectThread.wait();
			} catch (Exception e) {
			}
		}
		System.out.println("connect end");
	}

	/**
	 * BluetoothService然后脱离连接建立的时候，将从ConnectThread开始运行前thread。
	 * 
	 * @param socket
	 *            The BluetoothSocket on which the connection was made
	 * @param device
	 *            The BluetoothDevice that has been connected
	 */
	private synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device, final String socketType) {
		// Only one link exists at a time: the outgoing, connected, accepting and writing threads
		// are all torn down before new reader and writer threads are made for this socket.
		if (D)
			Log.d(TAG, "connected, Socket Type:" + socketType);

		// 取消线程经过该连接时已完成的处理
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// 取消正在运行的连接
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// 取消accept，因为我们要抓住这个连接
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		if (mWriterThread != null) {
			mWriterThread.cancel();
			mWriterThread = null;
		}

		// 给这个连接的启动线程  and start it
		mConnectedThread = new ConnectedThread(socket, socketType);
		// The reader starts before the writer, so a reply to the first queued command can already
		// be read.
		mConnectedThread.start();

		mWriterThread = new WriterThread();
		mWriterThread.start();

		this.mConnetedDevice = device;

		postObserver(POST_CONNECTED, device);

		setState(BluetoothServiceState.connected);
	}

	/**
	 * 停止所有Thread
	 */
	public synchronized void stop() {
		if (D)
			Log.d(TAG, "stop");

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		if (mWriterThread != null) {
			mWriterThread.cancel();
			mWriterThread = null;
		}
		// Pending callbacks are dropped too, so a discovery in progress no longer delivers its
		// result.
		callbackList.clear();

		setState(BluetoothServiceState.none);
	}

	/**
	 * 写入Connected
	 * 
	 * @param out
	 *            The bytes to write
	 * @see ConnectedThread#write(byte[])
	 */
	public void write(String out) {
		// A string that fails to encode becomes null and is still queued.
		write(getBytesFrom(out));
	}

	/**
	 * 写入Connected
	 * 
	 * @param out
	 *            The bytes to write
	 * @see ConnectedThread#write(byte[])
	 */
	protected void write(byte[] out) {
		// A single command is wrapped in a one-element list so it travels through the same queue
		// as batched commands.
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		list.add(out);
		write(list);
	}

	/**
	 * 写入Connected
	 * 
	 * @param commandList
	 *            The commands to write
	 * @see ConnectedThread#write(byte[])
	 */
	protected void write(List<byte[]> commandList) {
		// 在同步取得mWriterThread
		WriterThread w;
		// The state check and the read of mWriterThread happen under one lock so they match; the
		// enqueue happens outside it. While not connected, the write is silently dropped.
		synchronized (this) {
			if (mState != BluetoothServiceState.connected) {
				return;
			}
			w = mWriterThread;
		}

		w.enqueue(commandList);
	}

	/**
	 * 是否已将完成命令写入。
	 * 
	 * @return
	 */
	public boolean isWriteFinished() {
		// True when there is no writer. The queue empties as soon as WriterThread polls a list, so
		// a list that is still being sent already counts as finished.
		WriterThread w = mWriterThread;
		return w == null || w.isWriteFinished();
	}

	/**
	 * 连接失败，通知Observer
	 */
	private void connectionFailed() {
		// Clears the device and notifies observers, but does not change mState.
		this.mConnetedDevice = null;
		postObserver(POST_CONECT_FAILED);
	}

	/**
	 * 连接丢失，通知Observer
	 */
	private synchronized void connectionLost() {
		Log.v(TAG, "connectionLost");
		// Only the current reader resets the state, so a reader from an older connection that ends
		// after being replaced cannot mark the new link as none; observers are notified in both
		// cases.
		if (mState == BluetoothServiceState.connected && Thread.currentThread() == mConnectedThread) {
			this.mConnetedDevice = null;
			setState(BluetoothServiceState.none);
		}

		postObserver(POST_CONNECTION_LOST);
	}

	/**
	 * The codes that postObserver(observer, ...) dispatches on.
	 */
	protected final int POST_CONNECTED = 1;
	protected final int POST_CONECT_FAILED = 2;
	protected final int POST_CONNECTION_LOST = 3;
	protected final int POST_RECEIVE = 4;

	/**
	 * 侦听传入连接的线程。连接建立或取消之前一直运行。
	 */
	private class AcceptThread extends Thread {
		// The local server socket
		private final BluetoothServerSocket mmServerSocket;
		private String mSocketType;

		public AcceptThread() {
			BluetoothServerSocket tmp = null;

			// 创建一个新的传入连接侦听服务器套接字
			try {
				// Listens with an insecure RFCOMM record under NAME_SECURE and MY_UUID_SECURE; if
				// listening fails, mmServerSocket stays null.
				tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(
						NAME_SECURE, MY_UUID_SECURE);
				Log.d(TAG, "Listen Start");
			} catch (IOException e) {
				Log.e(TAG, "Socket Type: " + mSocketType
						+ "listen() failed", e);
			}
			mmServerSocket = tmp;
		}

		public void run() {
			if (D)
				Log.d(TAG, "Socket Type: " + mSocketType
						+ "BEGIN mAcceptThread" + this);
			setName("AcceptThread" + mSocketType);

			BluetoothSocket socket = null;

			// 侦听服务器套接字，如果我们不连接
			while (mState != BluetoothServiceState.connected) {
				// The loop ends when the state becomes connected or accept throws; cancel closes
				// the server socket, which makes a blocked accept throw.
				try {
					// 这种方法阻止了socket accept返回返回已成功连接或例外
					if (mmServerSocket != null) {
						socket = mmServerSocket.accept();
					}
				} catch (IOException e) {
					Log.e(TAG, "Socket Type: " + mSocketType
							+ "accept() failed", e);
					break;
				}

				// 如果连接建立
				if (socket != null) {
					// The state is read under the service lock, so an accepted socket cannot race
					// with connect or stop. listen and connecting take the socket, while none and
					// connected close it.
					synchronized (BluetoothService.this) {
						switch (mState) {
						case listen:
						case connecting:
							// 正常状态。开始连接线程
							connected(socket, socket.getRemoteDevice(),
									mSocketType);
							break;
						case none:
						case connected:
							// 未就绪或已连接。关闭新的socket
							try {
								socket.close();
							} catch (IOException e) {
								Log.e(TAG,
										"Could not close unwanted socket", e);
							}
							break;
						}
					}
				}
			}
			if (D)
				Log.i(TAG, "END mAcceptThread, socket Type: " + mSocketType);

		}

		public void cancel() {
			if (D)
				Log.d(TAG, "Socket Type" + mSocketType + "cancel " + this);
			try {
				if (mmServerSocket != null) {
					mmServerSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "Socket Type" + mSocketType
						+ "close() of server failed", e);
			}
		}
	}

	/**
	 * この线程在试图连接时
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		private String mSocketType;

		public ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			// secure selects an authenticated socket; if creating the socket fails, mmSocket stays
			// null and run reports the connection as failed.
			mSocketType = secure ? "Secure" : "Insecure";

			// 获得BluetoothSocket连接指定的BluetoothDevice
			try {
				if (secure) {
					tmp = device
							.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
				} else {
					tmp = device
							.createInsecureRfcommSocketToServiceRecord(MY_UUID_SECURE);
				}
			} catch (IOException e) {
				Log.e(TAG,
						"Socket Type: " + mSocketType + "create() failed", e);
			}
			mmSocket = tmp;
			Log.i(TAG, "device:" + mmDevice);
			Log.i(TAG, "socket:" + mmSocket);
		}

		public void run() {
			Log.i(TAG, "BEGIN mConnectThread SocketType:" + mSocketType);
			setName("ConnectThread" + mSocketType);

			// 因为我们做一个连接，取消设备检测
			while (mAdapter.isDiscovering()) {
				// A running scan is cancelled and checked again every 200 ms until the adapter
				// reports it has stopped, before the blocking connect.
				mAdapter.cancelDiscovery();
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}

			// 制作一个BluetoothSocket连接
			synchronized (this) {
				try {
					// 做一个连接的BluetoothSocket
					// 这个方法将阻塞，直到成功的连接或异常
					if (mmSocket == null) {
						throw new IOException("socket not created");
					}
					// Blocks until the remote side accepts or an IOException is thrown; notifyAll
					// then wakes the caller waiting in connect.
					mmSocket.connect();
					// 我们成功...
					notifyAll();
				} catch (IOException e) {
					// 关闭套接字
					try {
						if (mmSocket != null) {
							mmSocket.close();
						}
					} catch (IOException e2) {
						Log.e(TAG,
								"unable to close() " + mSocketType
										+ " socket during connection failure",
								e2);
					}
					// 通知连接失败
					BluetoothService.this.connectionFailed();

					// The caller is woken on failure too, after connectionFailed has posted its
					// event, so connect never stays blocked.
					notifyAll();
					return;
				}
			}

			// 重置ConnectThread
			synchronized (BluetoothService.this) {
				// The field is cleared first because connected cancels mConnectThread, and cancel
				// would close this very socket that is being handed over.
				mConnectThread = null;
			}
			// 开始连接线程
			connected(mmSocket, mmDevice, mSocketType);

		}

		public void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG,
						"close() of connect " + mSocketType
								+ " socket failed", e);
			}
		}
	}

	/**
	 * Bluetooth连接阶段，此thread处理所有传入和传出的传输。
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket, String socketType) {
			Log.d(TAG, "create ConnectedThread: " + socketType);
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// 获得BluetoothSocket INPUTSTREAM和输出流
			try {
				// If either stream cannot be obtained, it stays null.
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public synchronized void run() {
			Log.i(TAG, "BEGIN mConnectedThread");

			// Reads arrive in chunks of up to 10240 bytes and are gathered into a fresh
			// 256000-byte frame buffer on each pass.
			byte[] buffer = new byte[1024 * 10];
			int bytes;

			// receive用Bufの書き込み位置
			int fstRcvIdx = 0;

			// 一个连接时听输入流
			while (true) {
				try {
					// インプットストリームから读み取り
					byte[] receive = new byte[256000];
					fstRcvIdx = 0;
					// 从输入流读取每个字节
					Log.d(TAG, "Start Reading...");
					bytes = mmInStream.read(buffer);
					Log.d(TAG, "Read: " + bytes);
					if (bytes < 0) {
						throw new IOException("end of stream");
					}
					for (int i = 0; i < bytes; i++) {
						receive[fstRcvIdx] = buffer[i];
						fstRcvIdx++;
					}
					Log.d(TAG, "1st Loop..");
					// A chunk whose last byte is ACK or NAK is a complete reply. It is recorded
					// and mMonitor is notified so a waiting WriterThread wakes, then the chunk is
					// posted without further reads.
					if (receive[fstRcvIdx - 1] == ACK ||
							receive[fstRcvIdx - 1] == NAK) { // read(ACK or NAK)

						Log.i(TAG, "Received ACK or NAK");
						setResponseValue(receive[fstRcvIdx - 1]);

						Log.d(TAG, "notify");
						synchronized (BluetoothService.this.mMonitor) {
							BluetoothService.this.mMonitor.notifyAll();
						}

					} else {
						int tryCntForGetSetting = 0;
						// Otherwise it polls every 200 ms and appends whatever is available until
						// the line goes quiet; each ACK or NAK byte inside the data is also
						// recorded and notified.
						readRest: while (true) {
							try {
								// sleep
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							Log.d(TAG, "2nd Loop..");
							if (mmInStream.available() > 0) {
								Log.d(TAG, "Start 2nd Reading...");
								bytes = mmInStream.read(buffer);
								Log.d(TAG, "2nd Read: " + bytes);
								// Overflow guard: with fstRcvIdx 250000 and an 8000-byte chunk,
								// 258000 ≥ 256000, so the first 250000 bytes are posted as their
								// own message and filling restarts at 0.
								if (fstRcvIdx + bytes >= 256000) {
									Log.d(TAG,
											"POST RECEIVE2 start"
													+ new String(receive, 0,
															fstRcvIdx,
															getCharSet().name()));
									// Observerに通知
									BluetoothService.this.postObserver(
											POST_RECEIVE,
											new String(receive, 0, fstRcvIdx,
													getCharSet().name()));
									Log.d(TAG, "POST RECEIVE2 end");
									fstRcvIdx = 0;
								}
								for (int i = 0; i < bytes; i++) {
									receive[fstRcvIdx] = buffer[i];

									// read(ACK or NAK)
									if (receive[fstRcvIdx] == ACK ||
													receive[fstRcvIdx] == NAK) {
										Log.i(TAG, "Received ACK or NAK");
										setResponseValue(receive[fstRcvIdx]);

										Log.d(TAG, "notify");
										synchronized (BluetoothService.this.mMonitor) {
											BluetoothService.this.mMonitor
													.notifyAll();
										}
									}

									fstRcvIdx++;
								}
							} else { // availableがなくなった
								int stxIdx = -1;
								// Once no data is waiting, the buffer is searched for the first
								// STX; an ACK must appear at or after it for the frame to count as
								// complete.
								for (int i = 0; i < receive.length; i++) {
									if (receive[i] == STX) {
										stxIdx = i;
										break;
									}
								}
								
								boolean containsAck = false;
								// STXが含まれている場合
								if (stxIdx != -1) {
									for (int i = stxIdx; i < receive.length; i++) {
										if (receive[i] == ACK) {
											containsAck = true;
											break;
										}
									}
									
									//ACKが含まれていなかったらwait
									if ( containsAck == false && tryCntForGetSetting < 20) {
										// Each retry adds another 200 ms poll, so a frame that has
										// an STX but no ACK waits up to 20 × 200 ms ≈ 4 s more
										// before it is posted anyway.
										tryCntForGetSetting++;
										System.out.println("Waiting ACK after STX..." + tryCntForGetSetting);
										continue;
									}
									
									//待機回数超過 or ACKがある場合はbreak
									break readRest;
								}
								
								// STXが含まれていないばあい
								else {
									Log.i(TAG, "Not received ACK and NAK");
									// A frame without STX ends a pending barcode read: the flag
									// goes to "end" and the 3 s timeout is cancelled, so
									// WriterThread resumes.
									if (ReadBarcodeFlag.equals("start")) {
										ReadBarcodeFlag = "end";
										rbTimer.cancel();
									}		
									break readRest;
								}
							}
							
						}
					}

					// The whole frame is decoded with the shared charset and posted to observers
					// on the handler thread.
					Log.d(TAG,
							"POST RECEIVE start"
									+ new String(receive, 0, fstRcvIdx,
											getCharSet().name()));
					// Observerに通知
					BluetoothService.this.postObserver(POST_RECEIVE,
							new String(receive, 0, fstRcvIdx,
									getCharSet().name()));
					Log.d(TAG, "POST RECEIVE end");

					// 単独のACK/NAKを受信した場合はACKを返さない
					if (fstRcvIdx == 1
							&& (receive[fstRcvIdx - 1] == ACK || receive[fstRcvIdx - 1] == NAK))
						continue;
					// Reached only when the frame is more than a lone ACK or NAK byte; every such
					// frame is acknowledged with one ACK byte.
					lastReadTime = System.currentTimeMillis();
					writeACK();
					Log.d(TAG, "write ACK");

				} catch (IOException e) {
					// Any IOException, including the one caused by cancel closing the streams,
					// ends the thread through connectionLost.
					Log.e(TAG, "disconnected", e);
					connectionLost();
					break;
				}

				// A 100 ms pause between frames.
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
					Log.e(TAG,
							"ConnectedThread periodic sleep has failed", ex);
				}
			}
		}

		/** 出力ストリームに书きこみ */
		public void write(byte[] buffer) {
			// Write errors are only logged, so WriterThread is never told that a command failed to
			// go out.
			Log.v(TAG, "write : " + getStringFrom(buffer));
			try {
				mmOutStream.write(buffer);
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		public void writeACK() {
			try {
				mmOutStream.write(new byte[] { ACK });
			} catch (IOException e) {
				Log.e(TAG, "Exception during writeACK", e);
			}
		}

		/**
		 * Closing the streams and socket makes the blocked read in run throw, which is how the
		 * reader thread ends.
		 */
		public void cancel() {
			try {
				mmOutStream.close();
				mmInStream.close();
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	/**
	 * Sends queued command lists one at a time, in order, over the current ConnectedThread.
	 */
	private class WriterThread extends Thread {
		private ConcurrentLinkedQueue<List<byte[]>> mQueue = new ConcurrentLinkedQueue<List<byte[]>>();
		/**
		 * Set by cancel and checked once per pass, so the thread ends after the current list and
		 * its 100 ms pause.
		 */
		private boolean mEnd = false;

		/**
		 * Command 和 CommandをEnqueueする。 一気に送りたいCommandがある場合（終端コードまで送信したい等）、
		 * コマンドを配列に入れるとわかりやすい。
		 * 
		 * @param commandList
		 */
		public void enqueue(List<byte[]> commandList) {
			mQueue.offer(commandList);
		}

		public boolean isWriteFinished() {
			return mQueue.isEmpty();
		}

		public void run() {

			// At the top of each pass, the thread spins until ReadBarcodeFlag leaves "start". A
			// barcode read therefore holds back the next list, but not the commands left in the
			// current one.
			while (!mEnd) {
				// バーコード読み取り中は待機する
				while(ReadBarcodeFlag.equals("start")){
					
				}
				// Commandを取り出す
				List<byte[]> commandList = mQueue.poll();

				// Commandがある場合
				if (commandList != null) {
					// コネクションの有無を判定し、コネクションがある場合の
					// 書き込みは同期ロック中に行う。
					ConnectedThread r;
					// If the link is gone, the list already taken from the queue is dropped and
					// the loop goes on.
					synchronized (BluetoothService.this) {
						if (mState != BluetoothServiceState.connected) {
							continue;
						}
						r = mConnectedThread;
					}

					// mMonitor is held for the whole list so that lists never interleave, and so
					// wait(1000) can give it up for the reader's notify.
					synchronized (mMonitor) {
						try {
							for (byte[] command : commandList) {
								r.write(command);
								byte[] readBarcodeByteCode = {ESC,0x5a,CR}; // ESC ,Z CR -> 3Byte
								
								// バーコード読み取りコマンド送信後は読み取り状態にする
								if( Arrays.equals(command, readBarcodeByteCode)){
									// After the barcode-read command (ESC Z CR) the flag becomes
									// "start", and a fresh Timer ends it after 3000 ms if the
									// reader does not; any earlier timer is cancelled first.
									ReadBarcodeFlag = "start";
									TimerTask timeTask = new TimeoutTask();
									if (rbTimer != null) {
										rbTimer.cancel();
									}
									rbTimer = new Timer();
									rbTimer.schedule(timeTask, 3000); // 3秒したらTimerがセットした値に変える
								}

								Log.d(TAG,
										"wait start :"
												+ BluetoothService.getStringFrom(command)
												+ " "
												+ System.currentTimeMillis());

								byte[] getStoredBarcodeAllByteCode = {ESC,0x5b,0x45,0x42,0x44,CR}; // ESC[EBDCR -> 6Byte
								// Only the get-stored-barcodes command (ESC [ E B D CR) waits, up
								// to 1000 ms, for the reader's ACK or NAK notify; other commands
								// are sent back to back.
								if( Arrays.equals(command, getStoredBarcodeAllByteCode)){ // if command is getStoredBarcodeAll
									 BluetoothService.this.mMonitor.wait(1000); 
								}
								
								Log.d(TAG,
										"wait end : "
												+ BluetoothService.getStringFrom(command)
												+ " "
												+ System.currentTimeMillis());
								

								// If no reply arrived, this reads the value left by an earlier
								// reply; a NAK is only logged and the rest of the list is still
								// sent.
								if (getResponseValue() == NAK) {
									Log.e(TAG, "NAK is back");
								}
							}
						} catch (InterruptedException e) {
							Log.e(TAG, "InterruptedException", e);
							continue;
						}
					}
				}

				try {
					Thread.sleep(100);
				} catch (Exception ex) {
					Log.e(TAG, "WriterThread periodic sleep has failed",
							ex);
				}
			}
		}

		public void cancel() {
			mEnd = true;
		}
	}
	
	/**
	 * "init" until the first barcode read, then "start" while one is pending and "end" after it
	 * completes or times out.
	 */
	public String getReadBarcodeFlag(){
		return ReadBarcodeFlag;
	}
	
	private class TimeoutTask extends TimerTask {
		/**
		 * Runs on the Timer's thread and posts the flag change to the handler, so the writer
		 * resumes only once the handler's thread processes it.
		 */
		public void run() {
			handler.post(new Runnable() {
				public void run() {
					ReadBarcodeFlag = "end";
				}
			});
		}
	}
}
