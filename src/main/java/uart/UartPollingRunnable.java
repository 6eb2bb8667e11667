/*
 * Polls a UART channel on its own thread: each pass sends a fixed command through request, hands
 * any non-null reply to onData, then sleeps 10 ms, until stop is called.
 */
package uart;

import app.datalog.Logger;
import usb.host.UsbHostCtrl;

public class UartPollingRunnable implements Runnable {

    UartChannel callback;
    /**
     * Volatile so a stop from another thread is seen by the loop; the flag is checked once per
     * pass.
     */
    volatile boolean stopped = false;
    String pollCommand = "04:06:80";

    public void stop(){
        stopped = true;
    }

    /**
     * Must be set before run starts.
     */
    public void setCallback(UartChannel callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Logger.info( "OhaUartPollingRunnable~start" );
        Logger.info( "OhaUartPollingRunnable cp0" );

        while (!stopped) {

            // Exceptions from request or onData are logged, and polling continues.
            try {
                Logger.info( "OhaUartPollingRunnable cp0" );
                byte[] _data = callback.request(pollCommand);
                if (_data != null) {
                    Logger.info( "OhaUartPollingRunnable cp1:" + UsbHostCtrl.toHex(_data) );
                    callback.onData(_data);
                }
                else {
                    Logger.error( "OhaUartPollingRunnable _data=null" );
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Logger.error( "OhaUartPollingRunnable error(0)!!, msg=" + e.getMessage() );
            }

            try {
                Logger.info( "OhaUartPollingRunnable cp2" );
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

}
