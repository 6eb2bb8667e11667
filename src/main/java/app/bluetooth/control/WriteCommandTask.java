/*
 * Sends one command to an OhaApi device with writeCommandPlain, leaving the response buffer
 * untouched. It then calls release() on clearReadQueue, even when the write throws.
 */
package app.bluetooth.control;

import android.util.Log;

import app.bratalia.core.AppConstants;

class WriteCommandTask extends OhaApi.CmdRunnable
{
    final OhaApi device;

    WriteCommandTask(OhaApi device, int commandType, byte[] command, byte[] response) {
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
            device.writeCommandPlain(commandType, command);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        device.clearReadQueue.release();
    }
}
