package jp.co.melrodor.opnsdk;

/**
 * Bluetoothサービスの接続状態.
 */
public enum BluetoothServiceState {
	/** 何もしていない */
	none,
	/** 接続を待ち受けている */
	listen,
	/** 接続を開始している */
	connecting,
	/** 機器と接続している */
	connected
}
