/*
 * Fetches UI pages, streams and JSON for the app from one of several mirror hosts, and picks the
 * host by racing socket connects on worker threads. getInputStream, exists and readJson rewrite
 * URLs through getUrlByServer and then call getHostId. getHostId reuses the cached hostId while
 * that host still accepts a connect. Otherwise it starts one ConnectRunnable per host and waits on
 * connectSemaphore until one of them claims hostId. Host 1 is read through the OSS controller and
 * the other hosts over HTTP, while readJson falls back to the original URL and then to a JSON copy
 * in the on-disk cache. getHostId blocks and refuses the main looper, so the calls that select a
 * host must run on a worker thread.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.util.AppLog;
import app.util.AssetFileUtil;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.syvimex.OHA.OhaBaseTask;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own chosen host in hostId, which the probe threads write and the calling
 * thread reads.
 */
public class NetworkManager {
	/**
	 * Stays null when the constructor catches UnsatisfiedLinkError.
	 */
	private AliyunUiOssCtrl ossCtrl;
	private Handler mainHandler;
	/**
	 * Static, so it is shared by all instances; when true, getHostId replaces the probe winner
	 * with configuredServer.
	 */
	public static boolean isTestServer = false;
	/**
	 * When true together with isTestServer, the next getHostId skips the cached host and moves
	 * configuredServer one step along the cycle 0, 2, 1, 0, then clears the flag.
	 */
	private boolean doChangeServer = false;
	/**
	 * hostNames, syncPaths, hostPorts and connectTimes are parallel arrays indexed by host id, so
	 * they must keep the same length and order. hostNames[0] is the main API server (getApiUrl),
	 * and syncPaths are the mirror roots its URLs are rewritten to. Settings: a run on this
	 * machine points them at its own server.
	 */
	public static String[] hostNames =
		{
			"www.vendor.example", "oss-cn-beijing.aliyuncs.com", "www.backup-server.example",
		};
	/**
	 * Index 1 is never used by getUrlByServer, since URLs for host 1 are left as they are.
	 */
	public static String[] syncPaths =
		{
			"www.vendor.example/sync", "203.0.113.10/", "www.backup-server.example/OHAUI/sync",
		};
	/**
	 * The port that socketConnect probes for each host; the HTTPS switch in the fetch methods does
	 * not change it.
	 */
	private static final int[] hostPorts = {80, 80, 80};
	/**
	 * -1 means no host has been chosen yet; getHostId resets it to -1 when the device reports no
	 * network.
	 */
	private int hostId = -1;
	/**
	 * Last measured connect time per host in ms, -1 until a probe for that host succeeds.
	 */
	private long[] connectTimes = {-1, -1, -1};
	/**
	 * An empty array used only as the monitor when a probe writes hostId.
	 */
	private String[] lock = new String[0];
	private ConnectivityManager connectivityManager;
	public int serverSetting = 0;
	/**
	 * -1 until the first test-server pass in getHostId, which seeds it from defaultServer.
	 */
	private int configuredServer = -1;

	private int defaultServer = 1;
	/**
	 * Connect and socket timeout in ms, used only by readJsonByHttp.
	 */
	private int timeout = 2000;
	/**
	 * Connect and read timeout in ms for getInputStreamByHttp.
	 */
	private int socketTimeout;
	/**
	 * Created with zero permits for each probe round; every ConnectRunnable releases one permit
	 * when it ends.
	 */
	private Semaphore connectSemaphore;
	private Context context;

	/**
	 * Probes one host by index and claims hostId for it if no host has been chosen yet.
	 */
	private class ConnectRunnable implements Runnable {

		private String hostName;
		private int port;
		private int hostIndex;

		/**
		 * Copies the name and port from the static arrays at construction time, so later changes
		 * to hostNames do not reach a probe that already exists.
		 */
		public ConnectRunnable(int _hostIndex) {
			hostIndex = _hostIndex;
			hostName = hostNames[hostIndex];
			port = hostPorts[hostIndex];
		}

		@Override
		public void run() {
			try {
				long e1 = System.currentTimeMillis();
				socketConnect(hostName, port);
				long e2 = System.currentTimeMillis();
				AppLog.logInfo("socketConnect _hostName=" + hostName + ", port=" + port + " cp1");
				// the first host that answers becomes the current one
				if (hostId < 0)
				{
					AppLog.logInfo("socketConnect curServer=null, " + "set as " + hostName);
					synchronized (lock) {
						hostId = hostIndex;
					}
				}
				long dTime = e2 - e1;
				AppLog.logInfo("NetworkManager.connectRunnable hostName=" + hostName + ", " + "socketConnect running time=" + dTime + "ms");
				// Recorded even when another host already won, so connectTimes gets a time for
				// each host that answered.
				connectTimes[hostIndex] = dTime;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The release runs whether or not the connect succeeded, so getHostId counts the
			// probes that finished until one has chosen a host.
			connectSemaphore.release();
		}
	}

	/**
	 * Uses 8000 ms as both the connect and the read timeout in getInputStreamByHttp.
	 */
	public NetworkManager(Context context) {
		this(context, 8000);
	}

	public NetworkManager(Context context, int socketTimeout) {
		this.context = context;
		this.socketTimeout = socketTimeout;
		try {
			this.ossCtrl = new AliyunUiOssCtrl(context);
		} catch (UnsatisfiedLinkError e) {
			// libSecurityNew (the OSS endpoint and keys) is not shipped, so host 1 can't be used.
			AppLog.logError("NetworkManager: no OSS client, " + e.getMessage());
		}
		// A handler on the main looper, so getHostId can show a toast while it runs on a worker
		// thread.
		mainHandler = new Handler(Looper.getMainLooper());
		hostId = -1;
		connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Stricter than isNetworkAvailable: a network that is still connecting counts as down here,
	 * and readJson then reads only the cache file.
	 */
	private boolean isNetworkConnected() {
		boolean isNetworkOK;
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		isNetworkOK =
			(networkInfo != null) && networkInfo.isConnected();
		AppLog.logInfo("checkNetwork start, " + "return=" + isNetworkOK);
		return isNetworkOK;
	}

	private File getCacheFile(String _path) throws UnsupportedEncodingException {
		AppLog.logInfo("NetworkManager.getCacheFile, " + _path);
		File cacheFile = null;
		if (_path.contains(context.getFilesDir().toString())) {
			AppLog.logInfo("NetworkManager.getCacheFile cp0");
			cacheFile = new File(_path);
		} else {
			// The URL is decoded before it is parsed, so percent-escaped characters turn into
			// plain names on disk.
			Uri uri = Uri.parse(java.net.URLDecoder.decode(_path, "UTF-8"));
			String strUriPart = uri.getEncodedPath();
			// A path that contains ';' gets no cache file, and null is returned.
			if (strUriPart.contains(";")) {
				return null;
			}

			String hostName = uri.getHost();
			if (_path.indexOf("OHA_API/Background") >= 0) {
				cacheFile = new File(getCurCachePath(_path, true));
			} else {
				cacheFile =
					new File(
						context.getFilesDir(),
						OhaOptions.cacheDir + OhaOptions.curCacheDir + File.separator
							+ hostName + strUriPart);
			}
		}
		AppLog.logInfo("NetworkManager.getCacheFile, " + cacheFile.getPath());
		return cacheFile;
	}

	/**
	 * Returns the cached host while it still accepts a socket connect, unless test mode has asked
	 * for a server change; otherwise it races all hosts.
	 */
	private int getHostId() throws Exception {
		// The probes and the semaphore wait block, so the main thread is refused.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new Exception("Error!!");
		}
		if (hostId >= 0) {
			if (!isTestServer || !doChangeServer) {
				try {
					socketConnect(hostNames[hostId], hostPorts[hostId]);
					AppLog.logInfo("getHostId (cp1),  hostname=" + hostNames[hostId]);
					return hostId;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// With no active network the cached choice is dropped, so the next call probes again.
		if (!NetworkManager.isNetworkAvailable(context)) {
			hostId = -1;
			throw new Exception("Network is fail");
		}
		ArrayList<Thread> threadList = new ArrayList<Thread>();
		connectSemaphore = new Semaphore(0);
		for (int i = 0; i < hostNames.length; i++) {
			ConnectRunnable connectRunnable = new ConnectRunnable(i);
			Thread thread = new Thread(connectRunnable);
			threadList.add(thread);
		}
		for (int i = 0; i < hostNames.length; i++) {
			threadList.get(i).start();
		}
		// Takes one permit per finished probe and stops as soon as hostId is set or every host has
		// reported. If all three hosts fail, it waits for all three and then throws below.
		for (int i = 0; i < hostNames.length && hostId < 0; i++) {
			connectSemaphore.acquire(1);
		}
		AppLog.logInfo("getHostId cp2, isTestServer=" + isTestServer);
		// In test mode configuredServer overrides the probe winner, even when no probe succeeded.
		if (isTestServer) {
			if (configuredServer == -1) {
				configuredServer = defaultServer;
			}
			AppLog.logInfo("getHostId cp2a, doChangeServer=" + doChangeServer);
			if (doChangeServer) {
				String message = "";
				// host indices: 0 = oTHE, 1 = Aliyun, 2 = Amazon
				switch (configuredServer) {
				case 0:
					configuredServer = 2;
					message = "Amazon";
					break;

				case 2:
					configuredServer = 1;
					message = "Aliyun";
					break;

				default:
					configuredServer = 0;
					message = "oTHE";
					break;

				}
				doChangeServer = false;
				mainHandler.post(new OhaBaseTask(message) {
					@Override
					public void run() {
						Toast.makeText(NetworkManager.this.context, "Server is set as:" + hostId, Toast.LENGTH_SHORT).show();
					}
				});
				AppLog.logInfo("getHostId cp2b, Server is set as=" + message);
			}
			hostId = configuredServer;
		}
		// Interrupting does not wake a blocked java.net.Socket connect, so slow probes may still
		// finish later and update connectTimes.
		for (int i = 0; i < hostNames.length; i++) {
			threadList.get(i).interrupt();
		}
		if (hostId < 0) {
			throw new Exception("Network is fail");
		}
		AppLog.logInfo("getHostId is OK(cp3), hostname=" + hostNames[hostId]);
		return hostId;
	}

	/**
	 * Opens a GET with redirects turned off and returns the body stream; the caller must close it.
	 */
	private InputStream getInputStreamByHttp(String _url)
		throws Exception {
		AppLog.logInfo("NetworkManager.getInputStreamByHttp start, _url=" + _url);
		InputStream inputStream = null;
		HttpURLConnection urlConnection;
		try {
			if (AppConfig.useHttps) {
				_url = _url.replace("http://", "https://");
			}
			URL u = new URL(_url);
			// The multi-argument URI constructor quotes characters that are illegal in a URI, such
			// as spaces, before the URL is opened.
			URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(),
				u.getPort(), u.getPath(), u.getQuery(), u.getRef());
			urlConnection = (HttpURLConnection) uri.toURL()
					.openConnection();
			urlConnection.setRequestProperty("Accept-Language", "*");
		} catch (MalformedURLException error) {
			error.printStackTrace();
			AppLog.logError("NetworkManager.getInputStreamByHttp() Exception(" + error.getMessage());
			throw new Exception("The UI page contains invalid URL:" + _url);
		} catch (IOException error) {
			error.printStackTrace();
			AppLog.logError("NetworkManager.getInputStreamByHttp() Exception(" + error.getMessage());
			throw error;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			AppLog.logError("NetworkManager.getInputStreamByHttp() Exception (" + e.getMessage());
			throw e;
		}
		// Redirects are not followed, so a 3xx response is reported below as FileNotFoundException
		// instead of being fetched from the new location.
		urlConnection.setInstanceFollowRedirects(false);
		urlConnection.setConnectTimeout(socketTimeout);
		urlConnection.setReadTimeout(socketTimeout);
		// getResponseCode sends the request, and the timeouts set above apply to it.
		int nResponsecode = urlConnection.getResponseCode();
		if (nResponsecode >= 300 && nResponsecode < 400) {
			AppLog.logError("NetworkManager.getInputStreamByHttp getResponseCode ("
					+ urlConnection.getResponseCode());
			throw new FileNotFoundException(
					"getInputStreamByHttp, Exception.nResponsecode="
							+ nResponsecode);
		}
		AppLog.logInfo("NetworkManager.getInputStreamByHttp getResponseCode ("
				+ urlConnection.getResponseCode());

		try {
			AppLog.logInfo("NetworkManager.getInputStreamByHttp before urlConnection.getInputStream()");
			// An error status such as 404 makes getInputStream throw an IOException, which is
			// logged and rethrown.
			inputStream = urlConnection.getInputStream();
			AppLog.logInfo("NetworkManager.getInputStreamByHttp after urlConnection.getInputStream()");
		} catch (IOException e) {
			AppLog.logError("NetworkManager.getInputStreamByHttp exception, message=" + e.getMessage());
			e.printStackTrace();
			throw e;
		}
		return inputStream;
	}

	private String getUrlByServer(String _url) {
		String retVal = _url;
		if (AppConfig.useTestApi) {
			// With the test API flag, no host is selected; only /OHA/test is inserted after the
			// main host name.
			return _url.replace(hostNames[0], hostNames[0] + "/OHA/test");
		}
		try {
			int nServerType = getHostId();
			switch (nServerType) {
			case 0:
				// String.replace swaps every occurrence of the host name, not only the one in the
				// authority.
				retVal = _url.replace(hostNames[0], syncPaths[0]);
				break;

			case 2:
				retVal = _url.replace(hostNames[0], syncPaths[2]);
				break;

			}
		} catch (Exception e) {
			e.printStackTrace();
			return _url;
		}
		try {
			AppLog.logInfo("NetworkManager.getUrlByServer, input:" + _url + ", output:" + retVal);
		} catch (Exception e) {
			e.printStackTrace();
			retVal = _url;
		}
		return retVal;
	}

	/**
	 * Decides existence through an asset lookup, a local file check or an HTTP HEAD request that
	 * must return exactly 200.
	 */
	private boolean isExistByHttp(String _url) throws IOException {
		AppLog.logInfo("NetworkManager.isExistByHttp(" + _url + ") start");
		String u = _url;
		if (AppConfig.useHttps) {
			u = _url.replace("http://", "https://");
		}
		// setFollowRedirects is static and applies to every HttpURLConnection created afterwards
		// in the process, so a 301 or 302 here counts as not found.
		HttpURLConnection.setFollowRedirects(false);
		URL url = new URL(u);
		if (u.startsWith("file:///android_asset/"))
			return AssetFileUtil.assetExists(context, u);
		if (url.getProtocol().equals("file"))
			return new File(url.getPath()).exists();
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestProperty("Connection", "close");
		con.setRequestMethod("HEAD");
		int nResponseCode = con.getResponseCode();
		AppLog.logInfo("NetworkManager.isExistByHttp: response code=" + nResponseCode);
		return nResponseCode == HttpURLConnection.HTTP_OK;
	}

	/**
	 * The root of the main server's page API, on hostNames[0].
	 */
	public static String getApiUrl() {
		return "http://" + hostNames[0] + "/OHA/OHA_API";
	}

	/**
	 * Counts a network that is still connecting as available, unlike isNetworkConnected.
	 */
	public static boolean isNetworkAvailable(Context _context) {
		boolean netOk = false;
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise
		// check if we are connected
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			netOk = true;
		}
		return netOk;
	}

	/**
	 * Reads the whole OSS object into a string chunk by chunk, then closes the stream.
	 */
	private String readJsonByAliyun(String _url) throws IOException, ClientException, ServiceException {
		String retStr = "";
		byte[] buffer = new byte[1024];
		InputStream is = ossCtrl.getInputStream(_url);

		int numRead = 0;
		// The loop ends on -1 at end of stream; a read that returns 0 bytes also ends it.
		while ((numRead = is.read(buffer)) > 0) {
			retStr += new String(buffer, "UTF-8").substring(0, numRead);
		}
		is.close();
		return retStr;
	}

	/**
	 * The request runs on a worker thread that is joined for at most the connect plus the read
	 * timeout (2 x 2000 ms). Whatever text the task holds at that point is used, and empty text is
	 * treated as a failure.
	 */
	private String readJsonByHttp(String _url) throws Exception {
		AppLog.logInfo("NetworkManager.readJsonByHttp, _url=" + _url);
		HttpGet request = new HttpGet(_url);// 網址
		String jStr = null;

		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter("charset", "UTF-8");
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		try {
			AppLog.logInfo("readJsonByHttp;mtimeoutConnection=" + timeout);
			OhaConfig.ConfigLoadTask task = new OhaConfig.ConfigLoadTask(client, request, context);
			Thread theard = new Thread(task);
			theard.start();
			theard.join(2L * timeout);
			jStr = task.getJStr();
			AppLog.logInfo("readJsonByHttp, jStr.." + jStr);
			if (jStr.length() <= 0) {
				throw new Exception("readJsonByHttp, Exception.null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logError("readJsonByHttp, Exception.." + e.toString());
			throw e;
		} finally {
			// The client is shut down in finally, even if the worker thread has not finished.
			client.getConnectionManager().shutdown();
		}
		return jStr;
	}

	/**
	 * Succeeds when a TCP connect to host:port completes; the socket is closed at once and no data
	 * is sent. No explicit timeout is set, so the platform default applies.
	 */
	private void socketConnect(String host, int port)
		throws UnknownHostException, IOException {
		try {

			InetAddress server = InetAddress.getByName(host);
			String hostAddress = server.getHostAddress();
			Socket socket = new Socket(hostAddress, port);
			socket.close();
		} catch (UnknownHostException exception) {
			exception.printStackTrace();
			throw exception;
		} catch (IOException exception) {
			exception.printStackTrace();
			throw exception;
		}
	}

	/**
	 * Only URLs that start with the main API prefix and contain no "Test" go through host
	 * selection. Host 1 is read through ossCtrl, and the other hosts over HTTP. A file:///android_asset/
	 * URL is read from the assets; all other URLs are fetched directly.
	 */
	public InputStream getInputStream(String _url)
		throws Exception {
		InputStream is = null;
		if ((_url.indexOf(getApiUrl()) == 0)
			&& (_url.indexOf("Test") == -1)) // 正式區
		{
			String newUrl = getUrlByServer(_url);
			AppLog.logInfo("NetworkManager.getInputStream start, url=" + _url + ", new url=" + newUrl);
			try {
				// getHostId runs a second time here; while the cached host keeps answering, it
				// returns the same id that getUrlByServer used.
				switch (getHostId()) {
				case 1:
					AppLog.logInfo("NetworkManager.getInputStream case aliyunServer");
					is = ossCtrl.getInputStream(newUrl);
					break;
				default:
					AppLog.logInfo("NetworkManager.getInputStream case default");
					is = getInputStreamByHttp(newUrl);
				}
				AppLog.logInfo("NetworkManager.getInputStream end, url=" + _url + ", new url=" + newUrl);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		} else if (_url.startsWith("file:///android_asset/")) {
			is = context.getAssets().open(_url.substring("file:///android_asset/".length()));
		} else {
			try {
				AppLog.logInfo("NetworkManager.getInputStream start, url=" + _url);
				is = getInputStreamByHttp(_url);
				AppLog.logInfo("NetworkManager.getInputStream end, url=" + _url);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		return is;
	}

	/**
	 * Checks the rewritten URL on the chosen host first, then falls back to a HEAD check of the
	 * original URL. The context must be a Home, because the result is logged through it.
	 */
	public boolean exists(String _url)
		throws Exception {
		boolean isExist = false;
		AppLog.logInfo("NetworkManager.exists(" + _url + ") start");
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new Exception("NetworkManager.exists can't be run at UI thread");
		}
		String newUrl = getUrlByServer(_url);
		int nHostId = getHostId();
		switch (nHostId) {
		case 1:
			isExist = ossCtrl.isObjectExistForUrl(newUrl);
			break;
		default:
			isExist = isExistByHttp(newUrl);
			break;
		}
		((Home) context).logEvent("A_EVEN", "NewWorkManager.isExist _nHostId=" + nHostId + ";_isExist=" + isExist, true);
		if (isExist) {
			return true;
		}
		return isExistByHttp(_url);
	}

	/**
	 * Tries the chosen host with the rewritten URL, then the original URL over HTTP, then the
	 * cached JSON file; when offline, it reads only the cache file.
	 */
	public JSONObject readJson(String _url)
		throws IOException, JSONException {
		if (isNetworkConnected() == false) {
			return readJsonFromFile(_url);
		}
		AppLog.logInfo("NetworkManager.readJson () start _url=" + _url);
		String retJson = null;
		String newUrl = getUrlByServer(_url);
		AppLog.logInfo("NetworkManager.readJson () _newUrl=" + newUrl);
		try {
			switch (getHostId()) {
			case 1:
				retJson = readJsonByAliyun(newUrl);
				break;
			default:
				retJson = readJsonByHttp(newUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
			((Home) context).logEvent("A_EX", "NewWorkManager.readJson Exception=" + e.toString(), true);
			try {
				retJson = readJsonByHttp(_url);
			} catch (Exception ee) {
				((Home) context).logEvent("A_EX", "NewWorkManager.readJson Exception2=" + ee.toString(), true);
				if (readJsonFromFile(_url) != null) {
					JSONObject jobj = readJsonFromFile(_url);
					retJson = jobj.toString();
				} else {
					retJson = null;
				}
			}
		}
		// Text is null here only when the host read and the HTTP fallback both failed and no cache
		// file could be read, so the original URL is tried over HTTP once more.
		if (retJson == null) {
			try {
				((Home) context).logEvent("A_EX", "NewWorkManager.readJson _jsonStr=null", true);
				retJson = readJsonByHttp(_url);
			} catch (Exception e) {
				((Home) context).logEvent("A_EX", "NewWorkManager.readJson _jsonStr=null Exception=" + e.toString(), true);
				if (readJsonFromFile(_url) != null) {
					JSONObject jobj = readJsonFromFile(_url);
					retJson = jobj.toString();
				}
			}
		}
		JSONObject jsonObj;
		try {
			// An empty or non-JSON body fails here with a JSONException, which is logged and
			// rethrown.
			jsonObj = new JSONObject(retJson);
		} catch (JSONException e) {
			e.printStackTrace();
			((Home) context).logEvent("A_EX", "NewWorkManager.readJson JSONException Exception=" + e.toString(), true);
			throw e;
		}
		return jsonObj;
	}

	/**
	 * Returns null when the cache file cannot be opened, so callers check for null before they use
	 * the result.
	 */
	public JSONObject readJsonFromFile(String _url)
		throws IOException, JSONException {
		byte[] buffer = new byte[1024];
		FileInputStream is;
		try {
			is = new FileInputStream(getCacheFile(_url));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		int numRead = 0;
		String retStr = "";
		// Full 1024-byte reads are appended whole, and a short final read is trimmed to numRead. A
		// file of exactly 1024 bytes ends with a read of -1, which the check below skips.
		while ((numRead = is.read(buffer)) == 1024) {
			retStr += new String(buffer);
		}
		if (numRead > 0) {
			retStr += new String(buffer).substring(0, numRead);
		}

		JSONObject jsonObj = new JSONObject(retStr);
		is.close();
		return jsonObj;
	}

	/**
	 * Builds the background cache path from the URL without its scheme, under BgCache/ plus the
	 * first of three keywords found in the URL, ignoring case, plus curCacheDir. When no keyword
	 * matches, only the files directory prefix is returned, or an empty string when _dUseFullPath
	 * is false.
	 */
	String getCurCachePath(String _strUri, boolean _dUseFullPath) {
		String strRet =
			_dUseFullPath ? (context.getFilesDir() + File.separator) : "";
		_strUri = _strUri.replace("http://", "").replace("https://", "");
		if (_strUri.toLowerCase().indexOf("bratalia") >= 0) {
			strRet += "BgCache/bratalia" + OhaOptions.curCacheDir + File.separator
				+ _strUri;
		} else if (_strUri.toLowerCase().indexOf("opower") >= 0) {
			strRet += "BgCache/opower" + OhaOptions.curCacheDir + File.separator
				+ _strUri;
		} else if (_strUri.toLowerCase().indexOf("osensor") >= 0) {
			strRet += "BgCache/osensor" + OhaOptions.curCacheDir + File.separator
				+ _strUri;
		}
		AppLog.logInfo("NetworkManager.strGetCurCachePath, " + strRet);
		return strRet;
	}
}
