/*
 * Tests Opn2002BluetoothService end to end against ScannerStandIn over Robolectric's Bluetooth
 * sockets. setUp clears the static singleton by reflection, enables the adapter, sets Command's
 * context and registers an observer that records each event as a string in events. Tests poll with
 * await, which turns the main looper where callbacks and observer calls are delivered, and compare
 * the frames the scanner recorded with the expected ones in order. tearDown stops the service and
 * clears the context.
 */
package jp.co.melrodor.opnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static scanner.ScannerStandIn.await;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melrodor.opnsdk.callback.EnableAckNakCallback;
import jp.co.melrodor.opnsdk.callback.GetBatteryLevelCallback;
import jp.co.melrodor.opnsdk.callback.GetDateAndTimeCallback;
import jp.co.melrodor.opnsdk.callback.GetFirmwareVersionCallback;
import jp.co.melrodor.opnsdk.callback.GetSettingCallback;
import jp.co.melrodor.opnsdk.callback.SetDateAndTimeCallback;
import jp.co.melrodor.opnsdk.callback.VoidCallback;
import jp.co.melrodor.opnsdk.observer.IBluetoothObserver;
import scanner.ScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class Opn2002BluetoothServiceTest {
	private Application app;
	private Opn2002BluetoothService service;
	/**
	 * One entry per observer call: "connected " plus the address, "connectFailed",
	 * "connectionLost", or received text exactly as it came, CR included.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Command.setContext(app);
		// getInstance keeps its first instance in a static field that outlives one test
		Field instance = Opn2002BluetoothService.class.getDeclaredField("service");
		instance.setAccessible(true);
		// With the field null, getInstance below builds a new service bound to this test's
		// application instead of reusing an earlier one.
		instance.set(null, null);
		service = Opn2002BluetoothService.getInstance(app);
		service.addObserver(new IBluetoothObserver() {
			public void connected(BluetoothDevice device) {
				events.add("connected " + device.getAddress());
			}

			public void connectFailed() {
				events.add("connectFailed");
			}

			public void connectionLost() {
				events.add("connectionLost");
			}

			public void receive(String text) {
				events.add(text);
			}
		});
	}

	@After
	public void tearDown() {
		service.stop();
		Command.setContext(null);
	}

	/**
	 * The scanner is created before connect so that it answers the socket connect is handed. Both
	 * the observer's connected event and the connected state are awaited.
	 */
	private ScannerStandIn connect() throws Exception {
		ScannerStandIn scanner = ScannerStandIn.atAddress();
		service.connect(ScannerStandIn.ADDRESS, true);
		assertTrue(await(() -> events.contains("connected " + ScannerStandIn.ADDRESS)));
		assertTrue(await(() -> service.getState() == BluetoothServiceState.connected));
		return scanner;
	}

	/**
	 * A VoidCallback that only records that its ACK came back.
	 */
	private static class Done extends VoidCallback {
		volatile boolean done;

		protected void callbackExecute(Void parameter) {
			done = true;
		}
	}

	/**
	 * Pass the callback of the last command sent. ScannerStandIn records each frame before
	 * answering it, so once that callback ran, all earlier frames are in commands, and the list
	 * must match exactly and in order.
	 */
	private boolean sent(ScannerStandIn scanner, Done callback, String... commands) throws Exception {
		return await(() -> callback.done) && scanner.commands.equals(Arrays.asList(commands));
	}

	@Test
	public void connectsByAddressOrFails() throws Exception {
		// nothing was written before the first connection
		assertTrue(service.isWriteFinished());
		connect();
		// getConnetedDevice (so spelled) must give the device at the scanner's address.
		assertEquals(ScannerStandIn.ADDRESS, service.getConnetedDevice().getAddress());
		// connecting again: the old link's end leaves the new one connected
		events.clear();
		connect();
		assertTrue(await(() -> events.contains("connectionLost")));
		assertEquals(BluetoothServiceState.connected, service.getState());
		assertEquals(ScannerStandIn.ADDRESS, service.getConnetedDevice().getAddress());

		// The service is stopped first; refuse then makes the next socket's connect throw, which
		// the service reports as connectFailed.
		service.stop();
		ScannerStandIn.refuse();
		service.connect(ScannerStandIn.ADDRESS, true);
		assertTrue(await(() -> events.contains("connectFailed")));

		// with Bluetooth off no socket is made: the failure is reported, and a later connect works
		events.clear();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		service.connect(ScannerStandIn.ADDRESS, false);
		assertTrue(await(() -> events.contains("connectFailed")));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// A failed attempt leaves the service able to connect again.
		connect();
	}

	@Test
	public void acceptsAScannerThatConnectsIn() throws Exception {
		// start makes the service listen, and connectIn hands its server socket a connection from
		// the scanner's device.
		service.start();
		assertEquals(BluetoothServiceState.listen, service.getState());
		ScannerStandIn.connectIn(service);
		assertTrue(await(() -> events.contains("connected " + ScannerStandIn.ADDRESS)));
		assertEquals(BluetoothServiceState.connected, service.getState());
	}

	@Test
	public void stopsOnStopOrBluetoothOffAndReportsADroppedLink() throws Exception {
		connect();
		// A query left unanswered, so that stop has a waiting callback to clear.
		service.getBatteryLevel(new GetBatteryLevelCallback() {
			protected void callbackExecute(String level) {
			}
		});
		service.stop();
		assertEquals(BluetoothServiceState.none, service.getState());
		// stop drops waiting callbacks and sets state none at once, before the link's end is
		// reported.
		assertTrue(service.callbackList.isEmpty());
		// the stopped link reports its end
		assertTrue(await(() -> events.contains("connectionLost")));

		events.clear();
		connect();
		// Bluetooth turning off is simulated by the state broadcast. The service's receiver runs
		// on the main looper, hence await.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_OFF));
		assertTrue(await(() -> service.getState() == BluetoothServiceState.none));
		assertTrue(await(() -> events.contains("connectionLost")));

		events.clear();
		// drop ends the scanner's loop, which closes its output, and the library reports
		// connectionLost with state none.
		connect().drop();
		assertTrue(await(() -> events.contains("connectionLost")));
		assertEquals(BluetoothServiceState.none, service.getState());
	}

	@Test
	public void receivesScannedBarcodesAndAcknowledgesThem() throws Exception {
		ScannerStandIn scanner = connect();
		events.clear();
		// The written frame takes no callback, and the scanner answers it with a bare ACK.
		service.write("B");
		assertTrue(await(() -> scanner.commands.contains("B")));
		// Text sent unasked goes to the observers unchanged, and the library answers it with one
		// lone ACK, counted in acks.
		scanner.send("4901234567894\r");
		assertTrue(await(() -> events.size() == 1 && scanner.acks == 1));
		// the bare ACK that answered B was not posted
		assertEquals("4901234567894\r", events.get(0));
	}

	@Test
	public void laterCommandsGoOutAfterAReadBarcode() throws Exception {
		ScannerStandIn scanner = connect();
		events.clear();
		Done read = new Done();
		service.readBarcode(read);
		// ACK and barcode come in one chunk: the callback takes the ACK, the observers the text after it
		assertTrue(await(() -> read.done && events.contains(scanner.barcode + "\r")));
		Done beep = new Done();
		service.beepBuzzer(beep);
		// The beep goes out only after the read's frame, and nothing else is sent.
		assertTrue(sent(scanner, beep, "Z", "B"));
	}

	@Test
	public void queriesHandTheReplyToTheirCallbacks() throws Exception {
		ScannerStandIn scanner = connect();
		AtomicReference<String> reply = new AtomicReference<String>();
		service.getFirmwareVersion(new GetFirmwareVersionCallback() {
			protected void callbackExecute(String version) {
				reply.set(version);
			}
		});
		// Each reply arrives without its ACK. Every query is awaited before the next one, so one
		// AtomicReference serves them all.
		assertTrue(await(() -> ScannerStandIn.FIRMWARE_VERSION.equals(reply.get())));
		service.getBatteryLevel(new GetBatteryLevelCallback() {
			protected void callbackExecute(String level) {
				reply.set(level);
			}
		});
		assertTrue(await(() -> ScannerStandIn.BATTERY_LEVEL.equals(reply.get())));
		// The value set here is what getDateAndTime must read back from the scanner below.
		Done set = new Done();
		service.setDateAndTime("2026/12/15 20:17:04", new SetDateAndTimeCallback() {
			protected void callbackExecute(Void parameter) {
				set.done = true;
			}
		});
		assertTrue(await(() -> set.done));
		service.getDateAndTime(new GetDateAndTimeCallback() {
			protected void callbackExecute(String dateAndTime) {
				reply.set(dateAndTime);
			}
		});
		assertTrue(await(() -> "2026/12/15 20:17:04".equals(reply.get())));
		// a reply over 2207 bytes is split around STX and ACK
		service.getSetting(new GetSettingCallback() {
			protected void callbackExecute(String setting) {
				reply.set(setting);
			}
		});
		assertTrue(await(() -> reply.get().length() > 2207));
		// The STX and the first entries are still at the front, so the pieces were joined in
		// order.
		assertTrue(reply.get().startsWith((char) BluetoothService.STX + "0000=ON\r0001=OFF\r"));

		// The stored codes come back behind one ACK: the callback takes the ACK, and the observers
		// get the codes, each ended by CR, as one text.
		scanner.stored.addAll(Arrays.asList("4901234567894", "4512345678901"));
		events.clear();
		Done stored = new Done();
		service.getStoredBarcodeAll(stored);
		assertTrue(await(() -> stored.done && events.contains("4901234567894\r4512345678901\r")));
	}

	@Test
	public void actionsGoOutFramedAndRunTheirCallbacks() throws Exception {
		ScannerStandIn scanner = connect();
		// Seven actions are queued without waiting. sent waits on the last one, and then every
		// earlier callback must have run too.
		Done[] done = new Done[7];
		for (int i = 0; i < done.length; i++) {
			done[i] = new Done();
		}
		service.initializeSettingAll(done[0]);
		service.initializeSettingBluetooth(done[1]);
		service.saveSetting(done[2]);
		service.eraseStoredBarcodeAll(done[3]);
		service.vibratorOn(done[4]);
		service.beepBuzzer(done[5]);
		service.write(Command.ENABEL_TRIGGER, done[6]);
		// One frame per call, in the order the calls were made.
		assertTrue(sent(scanner, done[6], "U1", "]INIT", "Z2", "+-MCLR-+", "V", "B", "S8"));
		for (Done callback : done) {
			assertTrue(callback.done);
		}

		scanner.commands.clear();
		Done ackNak = new Done();
		service.enableAckNak(new EnableAckNakCallback() {
			protected void callbackExecute(Void parameter) {
				ackNak.done = true;
			}
		});
		// The callback runs after both frames are answered, so the list below already holds both.
		assertTrue(await(() -> ackNak.done));
		assertEquals(Arrays.asList("WC", "P3"), scanner.commands);
		// Without a callback the same two frames go out, making 4, and nothing stays in
		// callbackList.
		service.enableAckNak();
		assertTrue(await(() -> scanner.commands.size() == 4 && service.callbackList.isEmpty()));
	}

	@Test
	public void settingValuesGoOutOneFramePerCharacter() throws Exception {
		ScannerStandIn scanner = connect();
		Done name = new Done();
		// "Opn 1" has five characters, so five frames sit between the start and end frames: seven
		// in all.
		service.setDeviceName("Opn 1", name);
		assertTrue(sent(scanner, name, "[E65", "0O", "$P", "$N", "5A", "Q1", "[E66"));

		scanner.commands.clear();
		// These values contain a character with no SettingChar, and the test expects them to send
		// nothing, so the only frame after the clear is the beep's "B". They are not awaited.
		service.setPIN("12\u00e94", new Done());
		service.setDateAndTime("2026/12/15 20:17:04\u00e9", new SetDateAndTimeCallback() {
			protected void callbackExecute(Void parameter) {
			}
		});
		Done beep = new Done();
		service.beepBuzzer(beep);
		assertTrue(sent(scanner, beep, "B"));
		try {
			// A null value throws IllegalArgumentException rather than sending anything.
			service.setDateAndTime(null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
