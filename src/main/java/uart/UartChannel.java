/*
 * Request/reply UART interface; the poller passes each non-null reply to onData.
 */
package uart;

public interface UartChannel {
    public byte[] request(String cmd) throws Exception;
    public void onData(byte[] data);
}
