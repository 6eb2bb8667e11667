/*
 * Callback pairing a list result, which may throw, with an indexed on/off flag change.
 */
package app.bratalia.core;

import java.util.ArrayList;

public interface DataStatusCallback {
     public abstract void onDataResult(int lProtocol, String strCommandWaiting, ArrayList arrayList) throws Exception;
     public abstract void onFlagChanged(int index, boolean isOn);
}
