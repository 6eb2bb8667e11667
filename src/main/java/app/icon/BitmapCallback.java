/*
 * Single-method callback that hands a finished Bitmap to a listener together with two identifying
 * strings.
 */
package app.icon;

import android.graphics.Bitmap;

public interface BitmapCallback {

	public void onBitmapReady(String key, String sPath, Bitmap bitmap);
}
