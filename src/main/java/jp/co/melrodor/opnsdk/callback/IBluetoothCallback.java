package jp.co.melrodor.opnsdk.callback;

/**
 * BluetoothServiceが結果を渡すコールバック.
 * 
 * @param <T>
 *            受け取る値の型
 */
public interface IBluetoothCallback<T> {
	/** この値で実行できる時 true を返す */
	boolean canExecute(T parameter);

	/** UIThreadで実行される */
	void execute(T parameter);
}
