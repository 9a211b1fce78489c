/*
 * A plain stand-in of the handheld Bluetooth barcode scanner, for the tests and the example only:
 * not the real device, which can't be had here. It sits on the far end of Robolectric's Bluetooth
 * socket, reads the library's frames (ESC, command, CR) and answers them as the scanner would.
 */
package scanner;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothDevice;

import jp.co.melrodor.opnsdk.BluetoothService;
import jp.co.melrodor.opnsdk.Command;

public class ScannerStandIn extends Thread {
	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String FIRMWARE_VERSION = "STAND-IN 1.00";
	public static final String BATTERY_LEVEL = "80";

	/** Every frame the library sent, without ESC and CR. */
	public final List<String> commands = new CopyOnWriteArrayList<String>();
	/** The barcodes the scanner holds in its memory. */
	public final List<String> stored = new CopyOnWriteArrayList<String>();
	/** What a triggered scan reads. */
	public volatile String barcode = "4901234567894";
	/** How many lone ACKs the library sent for data that the scanner sent. */
	public volatile int acks;

	private final BluetoothSocket socket;
	private final InputStream in;
	private final OutputStream out;
	private final ConcurrentLinkedQueue<String> outbox = new ConcurrentLinkedQueue<String>();
	private volatile boolean dropped;
	private String dateAndTime = "";
	private StringBuilder value;

	private ScannerStandIn(BluetoothSocket socket) {
		this.socket = socket;
		this.in = shadowOf(socket).getOutputStreamSink();
		this.out = shadowOf(socket).getInputStreamFeeder();
		setDaemon(true);
		start();
	}

	/** The scanner at ADDRESS, answering the socket that the next connect(ADDRESS, true) is given. */
	public static ScannerStandIn atAddress() throws IOException {
		return new ScannerStandIn(newLink());
	}

	/** The scanner at ADDRESS refuses the next connection. */
	public static void refuse() throws IOException {
		BluetoothSocket socket = newLink();
		socket.close();
		shadowOf(socket).setConnectException(new IOException("connection refused"));
	}

	/** The scanner at ADDRESS connects in to a service that listens after start(). */
	public static ScannerStandIn connectIn(BluetoothService service) throws Exception {
		BluetoothServerSocket server = (BluetoothServerSocket) field(field(service, "mAcceptThread"), "mmServerSocket");
		return new ScannerStandIn(shadowOf(server).deviceConnected(remoteDevice()));
	}

	/** Turns Robolectric's main looper, where the library delivers, until the condition holds. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}

	/** Sends text unasked, as a barcode scanned by the trigger. */
	public void send(String text) {
		outbox.add(text);
	}

	/** Drops the link. */
	public void drop() {
		dropped = true;
	}

	public void run() {
		ByteArrayOutputStream frame = null;
		boolean seen = false;
		try {
			while (!dropped && (!seen || socket.isConnected())) {
				seen |= socket.isConnected();
				// written from this thread alone, and flushed so that the library's read wakes at once
				for (String text; (text = outbox.poll()) != null; out.flush()) {
					out.write(BluetoothService.getBytesFrom(text));
				}
				if (in.available() == 0) {
					Thread.sleep(5);
					continue;
				}
				int b = in.read();
				if (b == BluetoothService.ESC) {
					frame = new ByteArrayOutputStream();
				} else if (frame != null && b == BluetoothService.CR) {
					answer(BluetoothService.getStringFrom(frame.toByteArray()));
					frame = null;
				} else if (frame != null) {
					frame.write(b);
				} else if (b == BluetoothService.ACK) {
					acks++;
				}
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void answer(String command) {
		commands.add(command);
		if (value != null) {
			if (command.equals(Command.SET_PIN_END) || command.equals(Command.SET_REMOTE_DEVICE_ADDRESS_END)
					|| command.equals(Command.SET_DEVICE_NAME_END)) {
				value = null;
				reply("");
			} else if (command.equals(Command.SET_DATE_AND_TIME_END)) {
				dateAndTime = value.toString();
				value = null;
				reply("");
			} else {
				for (Command.SettingChar c : Command.SettingChar.values()) {
					if (c.Command().equals(command)) {
						value.append(c.Name());
						break;
					}
				}
			}
			return;
		}
		if (command.equals(Command.SET_PIN_START) || command.equals(Command.SET_REMOTE_DEVICE_ADDRESS_START)
				|| command.equals(Command.SET_DEVICE_NAME_START) || command.equals(Command.SET_DATE_AND_TIME_START)) {
			value = new StringBuilder();
		} else if (command.equals(Command.GET_FIRMWARE_VERSION)) {
			reply(FIRMWARE_VERSION);
		} else if (command.equals(Command.GET_BATTERY_LEVEL)) {
			reply(BATTERY_LEVEL);
		} else if (command.equals(Command.GET_DATE_AND_TIME)) {
			reply(dateAndTime);
		} else if (command.equals(Command.GET_SETTING)) {
			StringBuilder block = new StringBuilder().append((char) BluetoothService.STX);
			for (int i = 0; block.length() <= 2300; i++) {
				block.append(String.format("%04d=%s\r", i, i % 2 == 0 ? "ON" : "OFF"));
			}
			reply(block.toString());
		} else if (command.equals(Command.READ_BARCODE)) {
			send((char) BluetoothService.ACK + barcode + "\r");
		} else if (command.equals(Command.GET_STORED_BARCODE_ALL)) {
			StringBuilder all = new StringBuilder().append((char) BluetoothService.ACK);
			for (String code : stored) {
				all.append(code).append('\r');
			}
			send(all.toString());
		} else {
			if (command.equals(Command.ERASE_STORED_BARCODE_ALL)) {
				stored.clear();
			}
			reply("");
		}
	}

	private void reply(String text) {
		send(text + (char) BluetoothService.ACK);
	}

	/** Robolectric hands one socket to every device until it is reset. */
	private static BluetoothSocket newLink() throws IOException {
		ShadowBluetoothDevice.reset();
		return remoteDevice().createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private static BluetoothDevice remoteDevice() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
	}

	private static Object field(Object owner, String name) throws Exception {
		Class<?> type = owner.getClass();
		while (true) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
	}
}
