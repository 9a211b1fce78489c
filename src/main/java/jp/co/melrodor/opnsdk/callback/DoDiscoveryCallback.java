/*
 * canExecute accepts any set, even an empty one, so the subclass's execute alone handles the
 * devices.
 */
package jp.co.melrodor.opnsdk.callback;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

/**
 * デバイス検出が終わった時、検出された未ペアリングのデバイスを受け取るコールバック.
 */
public abstract class DoDiscoveryCallback implements IBluetoothCallback<Set<BluetoothDevice>> {
	@Override
	public boolean canExecute(Set<BluetoothDevice> devices) {
		return true;
	}
}
