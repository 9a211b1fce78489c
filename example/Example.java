/*
 * Drives one session with the scanner through Opn2002BluetoothService under Robolectric, with
 * ScannerStandIn answering at the far end of the socket. Every observer event and command callback
 * goes through print, which counts answers. Each await then waits for the total that the calls
 * made so far must reach before the next step starts.
 */
package example;

import static scanner.ScannerStandIn.await;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melrodor.opnsdk.BluetoothServiceState;
import jp.co.melrodor.opnsdk.Command;
import jp.co.melrodor.opnsdk.Opn2002BluetoothService;
import jp.co.melrodor.opnsdk.callback.GetBatteryLevelCallback;
import jp.co.melrodor.opnsdk.callback.GetDateAndTimeCallback;
import jp.co.melrodor.opnsdk.callback.GetFirmwareVersionCallback;
import jp.co.melrodor.opnsdk.callback.SetDateAndTimeCallback;
import jp.co.melrodor.opnsdk.callback.VoidCallback;
import jp.co.melrodor.opnsdk.observer.IBluetoothObserver;
import scanner.ScannerStandIn;

/**
 * An app's use of the library, hosted by Robolectric, with the scanner played by the stand-in of
 * stubs/. Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * The await steps compare this count with exact totals, so a missing event leaves an await to
	 * run out its time.
	 */
	private final AtomicInteger answers = new AtomicInteger();

	private void print(String text) {
		System.out.println("EXAMPLE " + text);
		answers.incrementAndGet();
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Set before any command. CommandTest shows that SettingChar names and name lookups go
		// through this context and come out empty without it.
		Command.setContext(context);
		final Opn2002BluetoothService service = Opn2002BluetoothService.getInstance(context);
		service.addObserver(new IBluetoothObserver() {
			public void connected(BluetoothDevice device) {
				print("connected to " + device.getAddress());
			}

			public void connectFailed() {
				print("connection failed");
			}

			public void connectionLost() {
				print("connection lost");
			}

			public void receive(String text) {
				// Scanned text arrives with its trailing CR, which trim removes.
				print("scanned barcode: " + text.trim());
			}
		});

		ScannerStandIn.atAddress();
		service.connect(ScannerStandIn.ADDRESS, true);
		// Answer 1 is the connected event, and the connected state is checked as well before any
		// command goes out.
		await(() -> service.getState() == BluetoothServiceState.connected && answers.get() == 1);
		// This form takes no callback, so it prints nothing and adds no answer.
		service.enableAckNak();
		service.getFirmwareVersion(new GetFirmwareVersionCallback() {
			protected void callbackExecute(String version) {
				print("firmware version: " + version);
			}
		});
		service.getBatteryLevel(new GetBatteryLevelCallback() {
			protected void callbackExecute(String level) {
				print("battery level: " + level);
			}
		});
		service.setDateAndTime("2026/12/15 12:00:00", new SetDateAndTimeCallback() {
			protected void callbackExecute(Void parameter) {
				print("date and time set");
			}
		});
		service.getDateAndTime(new GetDateAndTimeCallback() {
			protected void callbackExecute(String dateAndTime) {
				print("date and time read back: " + dateAndTime);
			}
		});
		// The connection plus four callbacks gives 1 + 4 = 5.
		await(() -> answers.get() == 5);
		service.readBarcode(new VoidCallback() {
			protected void callbackExecute(Void parameter) {
				print("scan triggered");
			}
		});
		// Two more answers: the callback takes the ACK, and the observer takes the barcode after
		// it.
		await(() -> answers.get() == 7);
		service.stop();
		// stop ends the link, and the observer's connectionLost is answer 8.
		await(() -> answers.get() == 8);
	}
}
