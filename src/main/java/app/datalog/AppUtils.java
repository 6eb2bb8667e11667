/*
 * Static helpers that reduce a URL to its directory, obtain a device serial with a fallback to a
 * per-install id stored in a file, convert hex strings to bytes, and show or dismiss one shared
 * full-screen progress popup. The popup state (progressPopup, progressText, rootView) is static
 * and shared. showProgress sets rootView, and dismissProgress needs it to post the dismiss when
 * called off the main thread. getSerial keeps the first context it receives and falls back to
 * getInstallationId, which caches its id.
 */
package app.datalog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.R;
import app.bratalia.core.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public abstract class AppUtils {


    /**
     * When true, getSerial on API 28+ checks READ_PHONE_STATE first and returns "unknown" directly
     * if it is not granted, skipping the installation-id fallback.
     */
    public static boolean hasPhoneStatePermission = false;
	private static String installationId;
	/**
	 * Set only by the first getSerial call, while it is still null; later calls use this context
	 * instead of their own.
	 */
	static Context appContext;

    /**
     * When false, getSerial returns Build.SERIAL at once with no fallback or underscore
     * replacement.
     */
    static boolean useSystemSerial = true;
	public static String toDirectoryUrl(String strUrl) {

	    if(strUrl==null) return null;
	    // These values are passed through as they are, without parsing.
	    if("".equals(strUrl)||"api://bg/DM.html".equals(strUrl)||strUrl.startsWith("othe://")) return strUrl;
        if (strUrl.length() == 0) return strUrl;
	    String _newPath=strUrl;
        try {

            Logger.info("GetNonFileNameUrl cp0.0  strUrl=" +strUrl);
            URL url = new URL(strUrl);

            String _path = url.getPath();

            int port = url.getPort();
            Logger.info("GetNonFileNameUrl cp0.0  _newPath=" +url.getPort());

            if (AppConstants.isDebugLogging)
                Log.d("TAG", "GetNonFileNameUrl strUrl: " + strUrl + ";_path=" + _path);
            // strip the file name, keeping the trailing slash of the directory
            if (_path.length() > 0 &&_path.contains("."))
                _path = _path.substring(0, _path.lastIndexOf("/") + 1);

            URL newUrl;
            // A port of -1 means the input had no explicit port, so the rebuilt URL omits it too.
            if(port==-1){
                newUrl = new URL(url.getProtocol(), url.getHost(), _path);

            }else {
                newUrl = new URL(url.getProtocol(), url.getHost(), port, _path);

            }
            _newPath = newUrl.toString();
            Logger.info("GetNonFileNameUrl cp0  _newPath=" +_newPath);
            Logger.info("GetNonFileNameUrl cp0  _newPath=" +newUrl.getPort());
            Logger.info("GetNonFileNameUrl cp0  _newPath=" +newUrl.getFile());
            Logger.info("GetNonFileNameUrl cp0  _newPath=" +newUrl.getProtocol());
            Logger.info("GetNonFileNameUrl cp0  _newPath=" +newUrl.getAuthority());
            // Drops one trailing slash, so a directory result ends without "/".
            if (_newPath.substring(_newPath.length() - 1).equals("/")){
                _newPath=_newPath.substring(0,_newPath.length()-1);
                Logger.info("GetNonFileNameUrl  cp1 _newPath=" +_newPath);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger.error("GetNonFileNameUrl  Exception, message=" + e.getMessage() + ";org url ="+strUrl);
            return strUrl;
        }
        Logger.info("GetNonFileNameUrl end  _newPath=" +_newPath);
        return _newPath;
    }

	public static String getSerial(Context context) {
		Logger.info("get serial GetSerialNumber start");
		if(!useSystemSerial)
			return Build.SERIAL;
		if(appContext==null)
			appContext=context;

		String serial;

        try {
        	// Build.getSerial on API 28+ may throw when permission is missing; the catch below
        	// then falls back to the installation id.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				if(hasPhoneStatePermission) {

					if (appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
							!= PackageManager.PERMISSION_GRANTED) {
						return "unknown";
					}
				}
        	    serial = Build.getSerial();
        	}else {
                //call the system api for SDK < 28
             serial = Build.SERIAL;
            }
        }catch (Exception e){
            e.printStackTrace();
            Logger.error("get serial fail");
            serial =getInstallationId(appContext);
        }
		// An "unknown" serial from the system is replaced by the per-install id.
		if (serial .equals("unknown")) {
			serial = getInstallationId(appContext);
			Logger.error("get serial ="+serial);
		}
		// Applies to every path that reaches here, including the installation id.
		return serial.replace("_","-");
	}

    public static boolean hasFileName(String urlString) {
				try {
					URL url = new URL(urlString);
					String path = url.getPath();
					if (path.contains("."))
						return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}



	private static PopupWindow progressPopup;
	private static TextView progressText;
	private static View rootView = null;
	/**
	 * False when no popup has been created yet.
	 */
	public static boolean isProgressShowing(){
		return progressPopup!=null?progressPopup.isShowing():false;
	}
	/**
	 * On the main thread it dismisses directly. Elsewhere it posts the dismiss to rootView's
	 * queue, so it does nothing if showProgress never set rootView. Exceptions are logged, not
	 * thrown.
	 */
	public static void dismissProgress() {
		try {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				if(progressPopup != null&&progressPopup.isShowing()){
					progressPopup.dismiss();
				}
			}else if(rootView!=null){
				rootView.post(new Runnable() {
					@Override
					public void run() {
						if (progressPopup != null && progressPopup.isShowing()) {
							progressPopup.dismiss();
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e("dismissProgressing","dismissProgressing",e);
		}

	}


	/**
	 * Reads two characters per byte, high nibble first. For example, "1aff" gives {0x1a,
	 * (byte)0xff}. An odd-length string makes charAt(i + 1) throw on the last pair.
	 */
	public static byte[] hexToBytes(String str) {

		int len = str.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
					+ Character.digit(str.charAt(i + 1), 16));
		}
		return data;
	}


/**
 * Name of the id file inside the app's files directory.
 */
private static final String INSTALLATION = "INSTALLATION";

    // per-install id kept in a file under the app's files dir, created on first use
    public synchronized static String getInstallationId(Context context) {
        // Computed once, then served from the static field. Because the method is synchronized,
        // concurrent first calls create the file only once.
        if (installationId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    createInstallationFile(installation);
                // The stored UUID is prefixed with "OHA-" and not stored with the prefix.
                installationId="OHA-"+readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }

    /**
     * Writes a random UUID using the platform default charset.
     */
    private static void createInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// Reads the whole file into one array sized from its length.
		byte[] bytes=new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}
    /**
     * If a popup is already showing, only its text is updated or hidden, and the method returns.
     * Otherwise the context must be an Activity because of the cast. A popup covering the display
     * is built with a translucent background (alpha 64 of 255) and is shown at the center.
     */
    public static void showProgress(final Context context, final String info) {
		if (progressPopup != null && progressPopup.isShowing() ) {
			if (info != null ) {
				progressText.setVisibility(View.VISIBLE);
				progressText.setText(info);
			} else {
				if (progressText != null)
					progressText.setVisibility(View.GONE);
			}
			return;
		}
		final WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		final Activity activity = (Activity) context;
		final Window window = activity.getWindow();
		View v = window.getDecorView();
		 rootView = v.findViewById(android.R.id.content);

		final Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		int width = size.x;
		int height = size.y;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View popopView = layoutInflater.inflate(R.layout.progress_point,
				null);
		progressText = (TextView) popopView.findViewById(R.id.text);
		if(info!=null) {
			progressText.setVisibility(View.VISIBLE);
			progressText.setText(info);
		}else {
			progressText.setText("");
			progressText.setVisibility(View.GONE);
		}
		progressPopup = new PopupWindow(context);
		progressPopup.setContentView(popopView);
		// 设置弹框的宽度为屏幕宽度
		progressPopup.setWidth(width);
		// 设置弹框的高度为屏幕高度
		progressPopup.setHeight(height);
		// 设置背景透明度
		progressPopup.getBackground().setAlpha(64);
		// 设置可以获取焦点
		progressPopup.setFocusable(true);
        progressPopup.setOutsideTouchable(true);

		// Without a content view, the popup is built and stored but never shown.
		if (rootView == null) return;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				progressPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
			} catch (Exception e) {
				Log.e("showProgressing","showAtLocation",e);
			}
		} else {
			// Off the main thread the show is posted, and it is skipped if the activity is already
			// finishing by then.
			rootView.post(new Runnable() {
				@Override
				public void run() {
					if (rootView != null) {
						if (!activity.isFinishing())
							progressPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
					} else {
						Log.d("tag","rootView==null");
					}
				}
			});
		}
	}
}
