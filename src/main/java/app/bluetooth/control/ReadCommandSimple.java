/*
 * Reads one command's reply from an OhaApi device into the response buffer and logs it when debug
 * logging is on. The read, copy and logging share one try block, so any Exception skips the rest
 * of that block. The release() call on clearReadQueue still follows.
 */
package app.bluetooth.control;

import android.util.Log;

import app.bratalia.core.AppConstants;
import app.config.HexUtil;

import java.io.UnsupportedEncodingException;

class ReadCommandSimple extends OhaApi.CmdRunnable
{
    final OhaApi device;

    ReadCommandSimple(OhaApi device, int commandType, byte[] command, byte[] response) {
        device.super(commandType, command, response);
        this.device = device;
    }

    @Override
    public void run()
    {
        if (AppConstants.isDebugLogging)
            Log.i(AppConstants.tensCommand,
                    "Bluetooth : readCommand : start 2");

        try
        {
            byte[] bytes = device.readCommand(commandType, command);
            // The copy length is the smaller of the two lengths. A 3-byte reply into a 16-byte
            // buffer overwrites only the first 3 bytes.
            System.arraycopy(bytes, 0, response,0, bytes.length> response.length? response.length:bytes .length);

            String text = "";
            if (AppConstants.isDebugLogging)
            {
                try
                {
                    text = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                Log.i(AppConstants.tensCommand,
                        "Bluetooth : readCommand end" + text);
                Log.i(AppConstants.tensCommand,
                        "Bluetooth : readCommand end" + HexUtil.bytesToHex(bytes));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached whether or not the read or copy threw an Exception.
        device.clearReadQueue.release();
    }
}
