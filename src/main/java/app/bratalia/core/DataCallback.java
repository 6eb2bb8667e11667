/*
 * One-method callback passing a code, a waiting command and a raw list.
 */
package app.bratalia.core;

import java.util.ArrayList;

public interface DataCallback {

public abstract void onDataResult(int i, String strCommandWaiting, ArrayList arrayList) throws Exception;
}
