/*
 * Tests the adapter-facing helpers of BluetoothService under Robolectric. setUp enables the
 * shadowed default adapter and builds a new service, and each test then changes the adapter's
 * state through the shadow and checks what the service reports, starts or toasts. The charset used
 * by the byte/string helpers is static, so tearDown restores Shift-JIS for the tests that follow.
 */
package jp.co.melrodor.opnsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import jp.co.melrodor.opnsdk.callback.DoDiscoveryCallback;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
	private Application app;
	/**
	 * Shadow of the same default adapter the service uses, so setEnabled, setScanMode and
	 * setBondedDevices here change what the service sees.
	 */
	private ShadowBluetoothAdapter adapter;
	private BluetoothService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(true);
		service = new BluetoothService(app);
	}

	@After
	public void tearDown() {
		// setCharSet changes a static value. Without this reset, the UTF-8 set in one test would
		// change the bytes every later test gets.
		BluetoothService.setCharSet(Charset.forName("Shift-jis"));
	}

	@Test
	public void charsetHelpersUseTheServiceCharset() {
		// The bytes the test expects for the three katakana in Shift-JIS. getBytesFrom and
		// getStringFrom both use the current charset, so this table round-trips.
		byte[] sjis = { (byte) 0x83, 0x65, (byte) 0x83, 0x58, (byte) 0x83, 0x67 };
		assertArrayEquals(sjis, BluetoothService.getBytesFrom("テスト"));
		assertEquals("テスト", BluetoothService.getStringFrom(sjis));
		BluetoothService.setCharSet(Charset.forName("UTF-8"));
		assertEquals("UTF-8", BluetoothService.getCharSet().name());
		// In UTF-8 each of the three characters takes three bytes, so the length is 9 instead of
		// the 6 above.
		assertEquals(9, BluetoothService.getBytesFrom("テスト").length);
	}

	@Test
	public void toPrimitiveUnboxes() {
		assertArrayEquals(new byte[] { 1, 6 }, Opn2002BluetoothService.toPrimitive(new Byte[] { 1, 6 }));
		// An empty array gives back the shared EMPTY_BYTE_ARRAY constant, which assertSame checks
		// by identity, while null stays null.
		assertSame(Opn2002BluetoothService.EMPTY_BYTE_ARRAY, Opn2002BluetoothService.toPrimitive(new Byte[0]));
		assertNull(Opn2002BluetoothService.toPrimitive(null));
	}

	@Test
	public void bluetoothSettingIsShownOnlyWhenBluetoothIsOff() {
		assertTrue(service.hasBluetoothAdapter());
		assertTrue(service.isEnabled());
		// With Bluetooth already on, nothing is started and the result is false.
		assertFalse(service.showBluetoothSetting(app));

		adapter.setEnabled(false);
		// Given an Application, the enable request goes out through startActivity.
		assertTrue(service.showBluetoothSetting(app));
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());

		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// Given an Activity, the same request goes out through startActivityForResult, so it is
		// read from a different shadow queue.
		assertTrue(service.showBluetoothSetting(activity));
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void discoverableIsRequestedOrToasted() {
		// A connectable but not discoverable mode makes showDiscoverable ask for discoverability
		// with a duration of 300 seconds.
		adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		assertFalse(service.isDiscoverable());
		assertTrue(service.showDiscoverable(app));
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		assertTrue(service.isDiscoverable());
		// Already discoverable: no request, a false result, and the already_discoverable toast.
		assertFalse(service.showDiscoverable(app));
		assertEquals(app.getString(R.string.already_discoverable), ShadowToast.getTextOfLatestToast());

		// Only the service built after this switch is checked. It reports no adapter, and
		// showDiscoverable only toasts btadapter_unsupport.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BluetoothService unsupported = new BluetoothService(app);
		assertFalse(unsupported.hasBluetoothAdapter());
		assertFalse(unsupported.showDiscoverable(app));
		assertEquals(app.getString(R.string.btadapter_unsupport), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pairedDevicesComeFromTheAdapter() {
		Set<BluetoothDevice> paired = Collections.singleton(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		// getPairedDevices must return the adapter's bonded set; assertEquals compares the set
		// contents.
		adapter.setBondedDevices(paired);
		assertEquals(paired, service.getPairedDevices());
	}

	@Test
	public void discoveryHandsOnTheUnpairedDevicesFound() {
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");
		BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:02");
		// Bonded, so discovery must leave it out of the result.
		shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
		// One-element array so the anonymous callback can hand its result out of the closure.
		final Set<?>[] result = new Set<?>[1];
		service.doDiscovery(app, new DoDiscoveryCallback() {
			// Overrides execute directly, since DoDiscoveryCallback has no callbackExecute step.
			public void execute(Set<BluetoothDevice> devices) {
				result[0] = devices;
			}
		});
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		for (BluetoothDevice device : new BluetoothDevice[] { found, paired }) {
			// One ACTION_FOUND per device, then ACTION_DISCOVERY_FINISHED. The receivers run on
			// the main looper, so it is idled before the result is read.
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		// Only the device that was not bonded is passed on.
		assertEquals(Collections.singleton(found), result[0]);

		// cancelDiscovery must stop the adapter's discovery.
		service.cancelDiscovery();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}
}
