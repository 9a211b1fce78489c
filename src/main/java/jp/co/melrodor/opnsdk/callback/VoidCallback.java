/*
 * Answers that carry only an ACK: any text before it is thrown away.
 */
package jp.co.melrodor.opnsdk.callback;

/**
 * 値のない応答（ACK）を受け取るコールバック. callbackExecuteにはnullが渡されます。
 */
public abstract class VoidCallback extends Opn2002Callback<Void> {
	@Override
	protected Void toParameter(String text) {
		return null;
	}
}
