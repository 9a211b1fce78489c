/*
 * A process-wide singleton Bluetooth service for the OPN2002 that turns each device operation into
 * ESC-prefixed, CR-terminated command frames and registers a reply callback before sending them.
 * Incoming text is cut into chunks, mostly at ACK bytes. Each chunk is offered first to the
 * callback at the head of the shared callback list, and only chunks it does not consume go to
 * every registered observer. All of this dispatch runs on the handler inside postObserver. Setting
 * commands such as PIN, address, name and date are sent as a start frame, one frame per input
 * character and an end frame.
 */
package jp.co.melrodor.opnsdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.melrodor.opnsdk.callback.EnableAckNakCallback;
import jp.co.melrodor.opnsdk.callback.GetBatteryLevelCallback;
import jp.co.melrodor.opnsdk.callback.GetDateAndTimeCallback;
import jp.co.melrodor.opnsdk.callback.GetFirmwareVersionCallback;
import jp.co.melrodor.opnsdk.callback.GetSettingCallback;
import jp.co.melrodor.opnsdk.callback.IBluetoothCallback;
import jp.co.melrodor.opnsdk.callback.Opn2002Callback;
import jp.co.melrodor.opnsdk.callback.SetDateAndTimeCallback;
import jp.co.melrodor.opnsdk.callback.VoidCallback;
import jp.co.melrodor.opnsdk.observer.IBluetoothObserver;

/**
 * OPN2002Bluetoothサービス.
 */
public class Opn2002BluetoothService extends BluetoothService {

	/**
	 * Shared instance; it stays null until getInstance(Context) has run once.
	 */
	private static Opn2002BluetoothService service;

	/**
	 * Returns null if getInstance(Context) has never been called.
	 */
	public static Opn2002BluetoothService getInstance() {
		return service;
	}
	
	/**
	 * The context is used only when the instance is first created; later calls ignore their
	 * argument and return the existing service.
	 */
	public static Opn2002BluetoothService getInstance(Context context) {
		if (service == null) {
			Log.v("Opn2002BluetoothService", "Create instance");
			service = new Opn2002BluetoothService(context);
		}
		return service;
	}

	private Opn2002BluetoothService(Context context) {
		super(context);
	}

	@Override
	protected void postObserver(final int postType, final Object... obj) {
		handler.post(new Runnable() {
			public void run() {
				if (postType == POST_RECEIVE) {
					String text = (String) obj[0];
					// テキストをバイト配列に変換する
					byte[] bytes = getBytesFrom(text);
					System.out.println("POST_RECEIVE ：　" + bytes.length + "　bytes" + " " + bytes[0]);
					// Payloads over 2207 bytes are cut around the first STX byte rather than only
					// at ACK bytes.
					if (bytes.length > 2207) {
						List<byte[]> valueList = new ArrayList<byte[]>();
						int startIndex = -1;
						int endIndex = -1;
						for (int i = 0; i < bytes.length; i++) {
							if (bytes[i] == STX) {
								startIndex = i;
								break;
							}
						}
						// Bytes ahead of the first STX become their own chunk, only when there is
						// at least one such byte.
						if (startIndex > 0) {
							List<Byte> values = new ArrayList<Byte>();
							for (int i = 0; i < startIndex; i++) {
								values.add(bytes[i]);
							}
							valueList.add(toPrimitive(values.toArray(new Byte[values.size()])));
						}
						// This chunk runs from the STX up to and including the first ACK after it,
						// or to the end of the data if no ACK follows.
						if (startIndex != -1) {
							List<Byte> values = new ArrayList<Byte>();
							for (int i = startIndex; i < bytes.length; i++) {
								values.add(bytes[i]);
								if (bytes[i] == ACK) {
									endIndex = i;
									break;
								}
							}
							valueList.add(toPrimitive(values.toArray(new Byte[values.size()])));
						}
						// Whatever follows that ACK becomes a third chunk.
						if (endIndex != -1 && endIndex < bytes.length - 1) {
							List<Byte> values = new ArrayList<Byte>();
							for (int i = endIndex + 1; i < bytes.length; i++) {
								values.add(bytes[i]);
							}
							valueList.add(toPrimitive(values.toArray(new Byte[values.size()])));
						}
						// Whenever an STX was found this list is non-empty, so the ACK-based split
						// below runs only for long payloads with no STX at all.
						if (valueList.size() > 0) {
							for (int i = 0; i < valueList.size(); i++) {
								if (executeCallback(new String(valueList.get(i)))) {
									continue;
								}
								// In this branch every one-byte chunk is dropped, whatever its
								// value, not just a lone ACK or NAK.
								if (valueList.get(i).length == 1) {
									continue;
								}
								for (IBluetoothObserver observer : observers) {
									postObserver(observer, postType, getStringFrom(valueList.get(i)));
								}
							}
							return;
						}
						// Same ACK-based split as the short-payload branch.
						valueList = new ArrayList<byte[]>();
						List<Byte> values = new ArrayList<Byte>();
						for (int i = 0; i < bytes.length; i++) {
							if (bytes[i] == ACK) {
								values.add(bytes[i]);
								valueList.add(toPrimitive(values.toArray(new Byte[values.size()])));
								values = new ArrayList<Byte>();
							} else {
								values.add(bytes[i]);
							}
						}
						if (values.size() > 0) {
							valueList.add(toPrimitive(values.toArray(new Byte[values.size()])));
						}
						if (valueList.size() > 0) {
							for (int i = 0; i < valueList.size(); i++) {
								if (executeCallback(new String(valueList.get(i)))) {
									continue;
								}
								if (valueList.get(i).length == 0) {
									continue;
								}
								if (valueList.get(i).length == 1
										&& (valueList.get(i)[0] == ACK || valueList.get(i)[0] == NAK)) {
									continue;
								}
								for (IBluetoothObserver observer : observers) {
									postObserver(observer, postType, getStringFrom(valueList.get(i)));
								}
							}
						}
					} else {
						List<byte[]> valueList = new ArrayList<byte[]>();
						List<Byte> values = new ArrayList<Byte>();
						// Each ACK closes a chunk and stays at its end. For example, bytes a, b,
						// ACK, c give two chunks, "a b ACK" and "c". A trailing ACK leaves no
						// empty chunk, because of the size check below.
						for (int i = 0; i < bytes.length; i++) {
							if (bytes[i] == ACK) {
								values.add(bytes[i]);
								valueList.add(toPrimitive(values.toArray(new Byte[values.size()])));
								values = new ArrayList<Byte>();
							} else {
								values.add(bytes[i]);
							}
						}
						if (values.size() > 0) {
							valueList.add(toPrimitive(values.toArray(new Byte[values.size()])));
						}

						if (valueList.size() > 0) {
							for (int i = 0; i < valueList.size(); i++) {
								// A chunk that the head callback consumes never reaches the
								// observers.
								if (executeCallback(new String(valueList.get(i)))) {
									continue;
								}
								if (valueList.get(i).length == 0) {
									continue;
								}
								// A bare ACK or NAK, for example from two ACKs in a row, is
								// treated as a control byte and not forwarded.
								if (valueList.get(i).length == 1
										&& (valueList.get(i)[0] == ACK || valueList.get(i)[0] == NAK)) {
									continue;
								}
								for (IBluetoothObserver observer : observers) {
									postObserver(observer, postType, getStringFrom(valueList.get(i)));
								}
							}
						}
					}
					return;
				}
				// Every post type other than POST_RECEIVE is forwarded to each observer with its
				// arguments unchanged.
				for (IBluetoothObserver observer : observers) {
					postObserver(observer, postType, obj);
				}
			}
		});
	}

	// Only the first registered callback is offered the message
	private boolean executeCallback(String msg) {
		// Returns false when the list is empty or its head is not an Opn2002Callback; the delegate
		// overload decides whether the message is consumed.
		boolean flg = false;
		Iterator<IBluetoothCallback<?>> iterator = callbackList.iterator();
		if (iterator.hasNext()) {
			IBluetoothCallback<?> callback = iterator.next();
			if (callback instanceof Opn2002Callback) {
				Opn2002Callback<?> opnCallback = (Opn2002Callback<?>) callback;
				if (executeCallback(opnCallback, msg)) {
					flg = true;
				}
			}
		}
		return flg;
	}

	/**
	 * Shared zero-length result, so every empty conversion returns this same instance.
	 */
	public static final byte[] EMPTY_BYTE_ARRAY = {};

	/**
	 * Byteの配列をbyteの配列に変換します。
	 */
	public static byte[] toPrimitive(Byte[] array) {
		// Each element must be non-null, or unboxing throws NullPointerException.
		if (array == null) {
			return null;
		} else if (array.length == 0) {
			return EMPTY_BYTE_ARRAY;
		}
		byte[] result = new byte[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i].byteValue();
		}
		return result;
	}

	/**
	 * Each single-command operation registers its callback and then sends one ESC…CR frame through
	 * write(String, Opn2002Callback).
	 */
	public void initializeSettingAll(VoidCallback callback) {
		write(Command.INITIALIZE_SETTING_ALL, callback);
	}

	public void initializeSettingBluetooth(VoidCallback callback) {
		write(Command.INITIALIZE_SETTING_BLUETOOTH, callback);
	}

	public void getFirmwareVersion(GetFirmwareVersionCallback callback) {
		write(Command.GET_FIRMWARE_VERSION, callback);
	}

	public void readBarcode(VoidCallback callback) {
		write(Command.READ_BARCODE, callback);
	}

	public void getDateAndTime(GetDateAndTimeCallback callback) {
		write(Command.GET_DATE_AND_TIME, callback);
	}
	
	public void getBatteryLevel(GetBatteryLevelCallback callback) {
		write(Command.GET_BATTERY_LEVEL, callback);
	}

	public void saveSetting(VoidCallback callback) {
		write(Command.SAVE_SETTING, callback);
	}

	public void getStoredBarcodeAll(VoidCallback callback) {
		write(Command.GET_STORED_BARCODE_ALL, callback);
	}

	public void eraseStoredBarcodeAll(VoidCallback callback) {
		write(Command.ERASE_STORED_BARCODE_ALL, callback);
	}

	public void vibratorOn(VoidCallback callback) {
		write(Command.VIBRATOR_ON, callback);
	}

	public void beepBuzzer(VoidCallback callback) {
		write(Command.BEEP_BUZZER, callback);
	}

	/**
	 * If any character of pin has no SettingChar mapping, nothing is sent and the callback is not
	 * registered; a null pin throws NullPointerException in toCharArray.
	 */
	public void setPIN(String pin, VoidCallback callback) {
		List<byte[]> bufferList = editSettingCommandList(Command.SET_PIN_START,
				Command.SET_PIN_END, pin);
		if (bufferList != null) {
			write(bufferList, callback);
		}
	}

	public void setBDAddress(String address, VoidCallback callback) {
		List<byte[]> bufferList = editSettingCommandList(Command.SET_REMOTE_DEVICE_ADDRESS_START,
				Command.SET_REMOTE_DEVICE_ADDRESS_END, address);
		if (bufferList != null) {
			write(bufferList, callback);
		}
	}

	public void setDeviceName(String name, VoidCallback callback) {
		List<byte[]> bufferList = editSettingCommandList(Command.SET_DEVICE_NAME_START,
				Command.SET_DEVICE_NAME_END, name);
		if (bufferList != null) {
			write(bufferList, callback);
		}
	}

	public void setDateAndTime(String dateStr, SetDateAndTimeCallback callback) {
		// Only this setter checks for null up front; the other setters fail later in
		// getCommandString.
		if (dateStr == null) {
			throw new IllegalArgumentException("dataStrがNullです。");
		}
		List<byte[]> bufferList = editSettingCommandList(Command.SET_DATE_AND_TIME_START,
				Command.SET_DATE_AND_TIME_END, dateStr);
		if (bufferList != null) {
			write(bufferList, callback);
		}
	}

	public void getSetting(GetSettingCallback callback) {
		write(Command.GET_SETTING, callback);
	}

	/**
	 * Two commands are queued in order, each with a callback that only prints. Only the head of
	 * the callback list is offered incoming messages, so the second callback sees replies only
	 * after the first is no longer at the head.
	 */
	public void enableAckNak() {
		write(Command.RESPONSE_COMMAND, new VoidCallback() {
			@Override
			protected void callbackExecute(Void parameter) {
				System.out.println("voidcallback");
			}
		});
		write(Command.ENABLE_ACKNAK_CONTROL, new VoidCallback() {
			@Override
			protected void callbackExecute(Void parameter) {
				System.out.println("voidcallback");
			}
		});
	}

	/**
	 * Same sequence as enableAckNak(), except the caller's callback is the one for
	 * ENABLE_ACKNAK_CONTROL.
	 */
	public void enableAckNak(EnableAckNakCallback callback) {
		write(Command.RESPONSE_COMMAND, new VoidCallback() {
			@Override
			protected void callbackExecute(Void parameter) {
				System.out.println("voidcallback");
			}
		});
		write(Command.ENABLE_ACKNAK_CONTROL, callback);
	}

	// ---------------------------------------------------------------------------
	// private
	// ---------------------------------------------------------------------------

	/**
	 * 入力を1文字ずつに解析して、対応するコマンドに変換します。
	 * 
	 * @param value
	 *            入力文字列
	 * @return コマンド配列
	 */
	private String[] getCommandString(String value) {
		// Characters are looked up one at a time; the first one without a SettingChar aborts the
		// whole conversion with null. An empty string yields an empty array.
		char[] charArray = value.toCharArray();
		String[] commandArray = new String[charArray.length];
		for (int i = 0; i < charArray.length; i++) {
			Command.SettingChar settingChar = Command.SettingChar.searchByName(String.valueOf(charArray[i]));
			if (settingChar == null) {
				return null;
			}
			commandArray[i] = settingChar.Command();
		}
		return commandArray;
	}

	/**
	 * For a two-character value the list holds four frames: start, one per character, end. The
	 * start frame is built before validation and is thrown away when null is returned.
	 */
	private List<byte[]> editSettingCommandList(String startCommand, String endCommand, String valueCommand) {
		List<byte[]> list = new ArrayList<byte[]>();
		list.add(convertToWriteStyle(startCommand));
		String[] commandArray = getCommandString(valueCommand);
		if (commandArray == null) {
			return null;
		}
		for (String command : commandArray) {
			list.add(convertToWriteStyle(command));
		}
		list.add(convertToWriteStyle(endCommand));
		return list;
	}

	private byte[] convertToWriteStyle(String command) {
		// getBytes uses the platform default charset, and the result grows by two bytes for the
		// framing. For example, "AB" becomes ESC, 'A', 'B', CR.
		byte[] commandByte = command.getBytes();
		byte[] buffer = new byte[commandByte.length + 2];
		buffer[0] = ESC;
		for (int i = 0; i < commandByte.length; i++) {
			buffer[i + 1] = commandByte[i];
		}
		buffer[buffer.length - 1] = CR;
		return buffer;
	}

	@Override
	public void write(String out) {
		// Checked before framing, because convertToWriteStyle would otherwise fail on a null
		// command.
		if (out == null) {
			throw new IllegalArgumentException("outがNullです。");
		}
		byte[] data = convertToWriteStyle(out);
		write(data);
	}

	/**
	 * コールバックの指定が必要なコマンドの実行時に使われます。
	 */
	public void write(String out, Opn2002Callback<?> callback) {
		// A null callback is allowed here: the command is still sent, just without a reply
		// handler.
		if (callback != null) {
			addCallback(callback);
		}
		write(out);
	}

	/**
	 * コールバックの指定が必要なコマンドの実行時に使われます。
	 */
	private void write(List<byte[]> out, Opn2002Callback<?> callback) {
		// The callback is registered before any frame is sent, so it is already in the list when
		// the reply is handled.
		addCallback(callback);
		write(out);
	}
}
