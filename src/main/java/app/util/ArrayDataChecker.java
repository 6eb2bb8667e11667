/*
 * Reports whether a string array holds a repeated value by comparing the list's size with the size
 * of a HashSet built from it. When debug logging is on, a hit is also logged and shown as a long
 * Toast. The Toast uses the context kept in a static field, and the Handler that posts it belongs
 * to the calling thread.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.syvimex.OHA.OhaBaseTask;
import com.syvimex.home.DebugConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ArrayDataChecker {
    static Context context;
    static String logTag = "UsefulMethod_array";

    static String getLogTag() {
        return logTag;
    }

    public static boolean hasDuplicateElements(Context c, String[] GetMapDataIDArr) {
        context = c;
        List<String> MclPhotoIDlist = Arrays.asList(GetMapDataIDArr);
        Set<String> noDupMclPhotoIDset = new HashSet<String>(MclPhotoIDlist);
        // A set keeps one copy per distinct value, so {"a","b","a"} gives 3 against 2 and returns
        // true. An empty array gives 0 against 0 and returns false.
        if (MclPhotoIDlist.size() != noDupMclPhotoIDset.size()) {
            if (DebugConfig.debugLog) {
                String logString = "isArrayHaveSameData GetMapData have same data (" + MclPhotoIDlist.size() + ")," + noDupMclPhotoIDset.size() + ")";
                Log.e(getLogTag(), logString);
                // OhaBaseTask is given the message, and run() shows it through the inherited key
                // field.
                new Handler().post(new OhaBaseTask(logString){
                    @Override
                    public void run() {
                        Toast.makeText(context, this.key, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return true;
        }
        return false;
    }
}
