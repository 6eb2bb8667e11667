/*
 * Reads one command's reply from an OhaApi device into the response buffer and logs it as text and
 * hex when debug logging is on. It then calls release() on the device's clearReadQueue. An
 * exception from the read is printed and ends the run before that release call.
 */
package app.bluetooth.control;

import android.util.Log;

import app.bratalia.core.AppConstants;
import app.config.HexUtil;

import java.io.UnsupportedEncodingException;

class ReadCommandLogged extends OhaApi.CmdRunnable
{
    final OhaApi device;

    ReadCommandLogged(OhaApi device, int commandType, byte[] command, byte[] response) {
        // CmdRunnable is an inner class of OhaApi, so this qualified super call binds device as
        // its enclosing instance.
        device.super(commandType, command, response);
        this.device = device;
    }

    @Override
    public void run()
    {
        if (AppConstants.isDebugLogging)
            Log.i(AppConstants.tensCommand,
                    "Bluetooth : readCommand : start 2");

        byte[] bytes = null;
        try
        {
            bytes = device.readCommand(commandType, command);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        // Copies at most the buffer's length. A 12-byte reply into a 5-byte response keeps bytes 0
        // to 4.
        int length = bytes.length > this.response.length? this.response.length:bytes.length;
        System.arraycopy(bytes, 0, this.response, 0, length);

        if (AppConstants.isDebugLogging)
        {
            String text = "";
            try
            {
                text = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e1)
            {
                e1.printStackTrace();
            }
            Log.i(AppConstants.tensCommand,
                    "Bluetooth : readCommand end" + text);
            Log.i(AppConstants.tensCommand,
                    "Bluetooth : readCommand end" + HexUtil.bytesToHex(bytes));
        }
        device.clearReadQueue.release();
    }
}
