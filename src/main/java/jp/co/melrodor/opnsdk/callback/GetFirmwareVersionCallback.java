/*
 * No parsing: the version reaches callbackExecute exactly as the scanner wrote it.
 */
package jp.co.melrodor.opnsdk.callback;

/**
 * ファームウェアのバージョンを受け取るコールバック. callbackExecuteにはACKより前の文字列が渡されます。
 */
public abstract class GetFirmwareVersionCallback extends Opn2002Callback<String> {
	@Override
	protected String toParameter(String text) {
		return text;
	}
}
