/*
 * Callback contract for status codes, command replies with a protocol and a waiting command,
 * records, six-field batches, indexed toggles and typed messages; the record and batch methods may
 * throw checked exceptions.
 */
package app.bratalia.core;

public interface CommandCallback {

     public abstract void onStatus(int i);
     public abstract void onDataReceived(int lProtocol, String cmd, String result, String commandWaiting);
     public abstract void onRecordReceived(String cmd, String value, String strIndex) throws Exception;
     public abstract void onBatchReceived(String data1, String data2,String data3, String data4,String data5, String data6) throws Exception;
     public abstract void onToggle(int index, boolean isOn);
     public abstract void onMessage(int messageType, String message);
}
