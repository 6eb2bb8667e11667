/*
 * Runs one read against an OhaApi device, copies the reply into the response buffer, then calls
 * release() on the device's clearReadQueue. When the read throws or returns null, it logs the
 * failure and returns before that release call.
 */
package app.bluetooth.control;

import android.util.Log;

import app.bratalia.core.AppConstants;
import app.config.HexUtil;

import java.io.UnsupportedEncodingException;

/**
 * Read command in stream.
 *
 * */
class ReadCommandChecked extends OhaApi.CmdRunnable
{
    final OhaApi device;

    ReadCommandChecked(OhaApi device, int commandType, byte[] command, byte[] response) {
        // CmdRunnable is an inner class of OhaApi, so this qualified super call makes device its
        // enclosing instance.
        device.super(commandType, command, response);
        this.device = device;
    }


    @Override
    public void run()
    {
        if (AppConstants.isDebugLogging)
            Log.i(AppConstants.tensCommand,
                    "Bluetooth : readCommand : start 2" + ":"
                            + HexUtil.bytesToHex(command));
        byte[] bytes = null;
        try
        {
            // An exception here leaves bytes null, which the check below turns into an early
            // return.
            bytes = device.readCommand(commandType, command);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (bytes == null)
        {
            Log.e(AppConstants.tensCommand,
                    "Bluetooth : readCommand null");
            return;
        }
        // Copies at most response.length bytes. A 10-byte reply into an 8-byte buffer keeps the
        // first 8 bytes. A 4-byte reply fills only the first 4 and leaves the rest unchanged.
        int bsLen = bytes.length > response.length ? response.length : bytes.length;
        System.arraycopy(bytes, 0, response, 0, bsLen);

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
