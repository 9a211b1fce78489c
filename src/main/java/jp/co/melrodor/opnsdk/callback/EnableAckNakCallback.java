package jp.co.melrodor.opnsdk.callback;

/**
 * ACK/NAK制御の有効化の応答（ACK）を受け取るコールバック.
 */
public abstract class EnableAckNakCallback extends VoidCallback {
}
