package jp.co.melrodor.opnsdk.callback;

/**
 * 日時の設定の応答（ACK）を受け取るコールバック.
 */
public abstract class SetDateAndTimeCallback extends VoidCallback {
}
