/*
 * Splits a reply into its trailing ACK and the text before it, which the subclass turns into a
 * value.
 */
package jp.co.melrodor.opnsdk.callback;

import jp.co.melrodor.opnsdk.BluetoothService;

/**
 * OPN2002のコマンドに対する応答を受け取るコールバック. 応答はACKで終わる文字列です。
 * 
 * @param <T>
 *            ACKより前の文字列から作られる値の型
 */
public abstract class Opn2002Callback<T> implements IBluetoothCallback<String> {
	/**
	 * Null, empty, or not ended by ACK gives false.
	 */
	@Override
	public boolean canExecute(String reply) {
		return reply != null && reply.length() > 0
				&& reply.charAt(reply.length() - 1) == BluetoothService.ACK;
	}

	/**
	 * Call only after canExecute: an empty reply makes substring(0, -1) throw. For example, "80"
	 * followed by ACK becomes toParameter("80").
	 */
	@Override
	public void execute(String reply) {
		callbackExecute(toParameter(reply.substring(0, reply.length() - 1)));
	}

	/** ACKより前の文字列を値に変換する */
	protected abstract T toParameter(String text);

	/** 応答を受け取った時、UIThreadで呼ばれる */
	protected abstract void callbackExecute(T parameter);
}
