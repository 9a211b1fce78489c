package jp.co.melrodor.opnsdk.observer;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth接続の変化と受信データを受け取るObserver. UIThreadで呼ばれます。
 */
public interface IBluetoothObserver {
	/** 機器と接続した */
	void connected(BluetoothDevice device);

	/** 接続に失敗した */
	void connectFailed();

	/** 接続が切れた */
	void connectionLost();

	/** 機器からデータ（読み取ったバーコード等）を受信した */
	void receive(String text);
}
