package com.syvimex.OHA;

/**
 * The device that the burn dialog writes: its stored URL and model, each read back to verify the
 * write. OhaCtrl.getOhaBurnIntf() supplies the plugged-in device.
 */
public interface BurnDevice {
    void writeUrl(String url) throws Exception;

    String readUrl() throws Exception;

    void writeModel(String model) throws Exception;

    String readModel() throws Exception;
}
