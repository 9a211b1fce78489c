/*
 * No parsing: the whole setting reply reaches callbackExecute as one string.
 */
package jp.co.melrodor.opnsdk.callback;

/**
 * 設定を受け取るコールバック. callbackExecuteにはACKより前の文字列が渡されます。
 */
public abstract class GetSettingCallback extends Opn2002Callback<String> {
	@Override
	protected String toParameter(String text) {
		return text;
	}
}
