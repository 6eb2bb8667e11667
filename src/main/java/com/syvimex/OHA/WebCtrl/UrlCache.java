/*
 * Maps web URLs to files below the app's files directory and serves those files as
 * WebResourceResponses, downloading through the host NetworkManager on a miss. Every lookup
 * decodes the URL, builds host plus path under a cache root, turns an extension-less path into a
 * directory plus "_oha_default.html", and rejects paths containing ";" or resolving outside the
 * root. load reads from the global cache first, then the page cache, and downloads into the page
 * cache on a miss; loadByNetwork downloads afresh into the new-cache directory of either root.
 * downloadAndStore adds to byte and time counters under lock, which takeDownloadStats reads and
 * resets.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import app.util.AppLog;

import com.syvimex.home.AppConfig;
import com.syvimex.home.OhaSettings;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Random;

/**
 * Caches web resources as files below the app's files directory and serves
 * them as WebResourceResponses.
 */
public class UrlCache {
    /**
     * Page cache root, set from cacheId or by setPageCacheRoot; load, exists2 and checkMovedObject
     * read below OhaOptions.curCacheDir, while loadByNetwork and clearPageCache use
     * OhaOptions.newCacheDir.
     */
    private String cacheRoot = null;
    /**
     * Files dir with OhaOptions.cacheDir appended directly, with no separator added between them.
     */
    private String globalCacheRoot = null;
		
	/**
	 * Bytes read since the last takeDownloadStats or resetStats.
	 */
	private int downloadedBytes = 0;
	/**
	 * Nanoseconds spent in the read-and-write loop since the last takeDownloadStats or resetStats.
	 */
	private long downloadNanos = 0;
	/**
	 * Guards downloadedBytes, downloadNanos and totalDownloadedBytes, which downloads and takeDownloadStats
	 * update.
	 */
	private Object lock = new Object();
	private Handler mainHandler = null;
	protected Context context = null;
	protected File filesDir = null;
	/**
	 * A negative id selects the shared "OhaPageCache" directory; any other id selects
	 * "OhaPage_<id>".
	 */
	protected int cacheId = -1;
	/**
	 * Supplies the input stream for every download; taken from the Home activity in the
	 * constructor.
	 */
	public NetworkManager host;			 
	/**
	 * Default listener ignores events, so load and loadByNetwork can report errors before
	 * setListener has been called.
	 */
	private StatusListener listener = new StatusListener() {
		@Override public void onError(String url) {}
		@Override public void onRetry(String url) {}
	};
	/**
	 * Set by cancel; when it is set, a read or write failure in downloadAndStore is not rethrown.
	 */
	private boolean cancelled = false; 
	/**
	 * Failure recorded in the copy loop and rethrown only after both streams are closed.
	 */
	private Exception downloadError = null;
	private WebResourceResponse cachedResponse;

	/**
	 * Uses cacheId -1, i.e. the shared "OhaPageCache" root.
	 */
	public UrlCache(Context context) {
		this(context, -1);
	}

	/**
	 * The context is cast to Home, so any other Context type throws ClassCastException here.
	 * Example: cacheId 3 gives cacheRoot = filesDir + "/OhaPage_3".
	 */
	public UrlCache(Context context, int cacheId) {
		this.context = context;
		filesDir = context.getFilesDir();
		this.cacheId = cacheId;
		if (cacheId < 0) {
			cacheRoot = filesDir.getPath() + File.separator + "OhaPageCache";
		} else {
			cacheRoot = filesDir.getPath() + File.separator + "OhaPage_" + this.cacheId;
		}
		globalCacheRoot = filesDir.getPath() + OhaOptions.cacheDir;
		
		random = new Random();
		mainHandler = new Handler(Looper.getMainLooper()); 
		host = ((Home)this.context).getOhaWebCtrl();
	}

	/**
	 * Reads line by line and appends "\n" after each line, so "\r\n" endings become "\n" and a
	 * last line without a newline gains one; an empty stream gives "". Closes the stream.
	 */
	public static String readStream(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}
		br.close();
		return sb.toString();
	}

	
	/**
	 * Running sum of the bytes handed out by takeDownloadStats; it is used only for logging and is
	 * cleared by resetStats.
	 */
	private long totalDownloadedBytes = 0;
	
	/**
	 * Copies the host stream into file in 2000-byte chunks, creating parent directories first.
	 * Setup and close failures delete the file and throw. A FileNotFoundException also deletes the
	 * file, but it is rethrown only when AppConfig.rethrowErrors is false; otherwise the method
	 * returns normally with no file on disk.
	 */
	private void downloadAndStore(String urlString, File file) throws Exception {
		AppLog.logInfo("UrlCache.downloadAndStore("+urlString+") start: MainThread="+(Looper.myLooper() == Looper.getMainLooper()));
		
		// Request the directory URL itself instead of its cached default page name
		if(AppConfig.ohaDefaultPage == true  && urlString.endsWith("/_oha_default.html")){
			urlString = urlString.substring(0, urlString.lastIndexOf("/_oha_default.html")) +"/";
		}

		// Cleared at the start so a cancel from an earlier download does not suppress this
		// download's errors.
		cancelled =false;
		boolean downloadSucces = true;
		try {
			AppLog.logInfo("UrlCache.downloadAndStore cp0, url="+urlString);
			InputStream is = host.getInputStream(urlString);
			AppLog.logInfo("UrlCache.downloadAndStore cp1, url="+urlString);
			// if the outputStream open fails are missing directories, ensure they exist
			File parent = file.getParentFile();
			if (!parent.exists()) {
				if (!parent.mkdirs()) {
					if (is != null) is.close();
					throw new Exception("Storage access error!!(2)");
				}
			}
			FileOutputStream fos;
			try {
				if(AppConfig.logEnabled) Log.i("TENS", "FileOutputStream("+file.getPath()+")");
				fos = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				AppLog.logError("FileOutputStream Exception("+e.getMessage()+")");
				if (is != null) is.close();
				String errMssg = "Storage access error(0)!!";
				if(AppConfig.logEnabled)  errMssg = errMssg + "(File:" + e.getMessage() + ")";
				throw new Exception(errMssg);
			}

			// The first read is counted before the loop. Each timed interval runs from the
			// previous read's start through the write, so it covers one read plus one write; the
			// final read that returns -1 is not timed.
			byte[] buffer = new byte[2000];
			int bytes;
			long downloadNanosStart = System.nanoTime();
			try {
				bytes = is.read(buffer);
				if(bytes > 0){
					synchronized (lock) {
						downloadedBytes += bytes;
					}
				}
				
				// Stops when read returns -1 at the end of the stream.
				while (bytes > 0) {
					fos.write(buffer, 0, bytes);
					synchronized (lock) {
						downloadNanos += System.nanoTime() - downloadNanosStart;
					}
					downloadNanosStart = System.nanoTime();
					bytes = is.read(buffer);
					if(bytes > 0){
						synchronized (lock) {
							downloadedBytes += bytes;
						}
					} 
				}
				
				AppLog.logInfo("UrlCache.downloadAndStore cp2, download OK");
			} catch (Exception e) {
				downloadSucces = false;
				downloadError = e;
				e.printStackTrace();
			} 
			
			try {
				fos.close();
				if(AppConfig.logEnabled) Log.i("TENS", "UrlCache:fos for "+file.getPath()+" is closed");
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new Exception("Storage access error(1)!!");
			}
			// When cancelled, the failure is dropped and the partly written file is kept.
			if(!cancelled && !downloadSucces)
				throw downloadError;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			AppLog.logError("UrlCache.downloadAndStore("+urlString+") FileNotFoundException: " + e.getMessage());
			if (file.exists()) {
				file.delete();
			}
			if(!AppConfig.rethrowErrors)
				throw e;
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logError("UrlCache.downloadAndStore("+urlString+") exception: " + e.getMessage());
		    if (file.exists()) {
                file.delete();
            }
			throw e;
		}
		AppLog.logInfo("UrlCache.downloadAndStore("+urlString+") end");
	} // end of downloadAndStore

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. The appended
	 * separator keeps "/x/cache2" from matching base "/x/cache". Any IOException counts as
	 * outside.
	 */
	private static boolean isWithin(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the whole file as text, with line endings normalised by readStream.
	 */
	public static String readFile(String filePath) throws IOException {
		File theFile = new File(filePath);
		FileInputStream fis = new FileInputStream(theFile);
		String theString = readStream(fis);
		fis.close();
		return theString;
	}
	
	/**
	 * Deletes depth-first and treats null or missing paths as nothing to do. A failed delete
	 * throws only when AppConfig.logEnabled is set and is ignored otherwise.
	 */
	private static void deleteRecursively(File file) throws Exception {
		if(file == null) return;
		if (!file.exists()) return;
		if (file.isFile()) {
			boolean deleted = file.delete();
			if(!deleted && AppConfig.logEnabled)
				throw new Exception("The file:"+file.getAbsolutePath()+" can't be deleted");
			return;
		}
		File[] children = file.listFiles();

		for (int i = 0; i < children.length; i++) {
			deleteRecursively(children[i]);
		}
		
		boolean deleted = file.delete();
		if(!deleted && AppConfig.logEnabled)
			throw new Exception("The directory:"+file.getAbsolutePath()+" can't be deleted");
	}
	
	/**
	 * Resolves the URL to its page-cache file the same way load does and reads it as text. If it
	 * contains "Document Moved" or "Object Moved", it deletes the file and returns true. A missing
	 * file or any other failure returns false.
	 */
	public boolean checkMovedObject(String url) {
		AppLog.logInfo("UrlCache.CheckOgjectMove, URLDecoder url="+url);
	 	// Protects a literal "+" from URL decoding, where it would become a space: "a+b" becomes
	 	// "a%2Bb" and then decodes back to "a+b".
	 	url = url.replace("+", "%2B");
	 	AppLog.logInfo("UrlCache.CheckOgjectMove, URLDecoder url="+url);
	 	try {
	 		url = URLDecoder.decode(url, "UTF-8");
	 		AppLog.logInfo("UrlCache.CheckOgjectMove, URLDecoder="+url);
			Uri uri = Uri.parse(url);
			String _path = uri.getEncodedPath();
			AppLog.logInfo("UrlCache.CheckOgjectMove, _uri.getEncodedPath="+_path);
	 		// Any "." in the path counts as a file name. "/dir/" and "/dir" both map to
	 		// "/dir/_oha_default.html", "/" maps to "/_oha_default.html", and "/v1.2/x" is kept
	 		// unchanged.
	 		if(!_path.contains(".")){
				if(_path.lastIndexOf("/") +1 == _path.length()){
					AppLog.logInfo("UrlCache.CheckOgjectMove _path cp0 ="+_path);
					_path = _path.substring(0, _path.lastIndexOf("/"));
					AppLog.logInfo("UrlCache.CheckOgjectMove _path cp1 ="+_path);
				}
				_path = _path + "/_oha_default.html";
	 		}
	 		String _dir = uri.getHost();
	 		// Layout is root + curCacheDir + separator + host + path; for example, host "h" with
	 		// path "/a/b.js" gives root + curCacheDir + "/h/a/b.js".
	 		String strCachePath = cacheRoot + OhaOptions.curCacheDir + File.separator + _dir + _path;
			AppLog.logInfo("UrlCache.CheckOgjectMove _path cp2 strCachePath ="+strCachePath);
			if (!isWithin(cacheRoot + OhaOptions.curCacheDir, new File(strCachePath))) {
				return false;
			}
	 		String strFileText = readFile(strCachePath);
			AppLog.logInfo("UrlCache.CheckOgjectMove _path cp3 strFileText =" + strFileText);
	 		if(strFileText.indexOf("Document Moved") >= 0 || strFileText.indexOf("Object Moved") >= 0){
				AppLog.logError("UrlCache.CheckOgjectMove _path cp4 strFileText =" + strFileText);
	 			File theFile = new File(strCachePath);
	 	    	if (theFile.exists()){
	 	    		theFile.delete();
	 	    	}
	 			return true;
	 		}
	 	} catch (Exception e) {
	 		e.printStackTrace();
	 	}
	 	return false;
	}
	
    /**
     * Only sets the flag; the copy loop never checks it, so cancel only affects how a later read
     * or write failure is handled.
     */
    public void cancel() {
    	if(AppConfig.logEnabled) Log.w("TENS", "UrlCache.cancel cp0");
        cancelled = true;
    }
	
	/**
	 * Unlike takeDownloadStats, this also clears the running total.
	 */
	public void resetStats() {
		synchronized (lock) {
			downloadedBytes = 0;
			totalDownloadedBytes=0;
			downloadNanos = 0;
		}
	}

	/**
	 * Uses the same mapping as load but without the "+" protection, so a "+" decodes to a space.
	 * Checks the global cache first, then the page cache.
	 */
	public boolean exists2(String url) {
		Uri uri;
		try {
			uri = Uri.parse(URLDecoder.decode(url, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		String _path = uri.getEncodedPath();
		if (_path.contains(";")){
			return false;
		}
		if(!_path.contains(".")){
			if(_path.lastIndexOf("/")+1 == _path.length()){
				AppLog.logInfo("UrlCache.exists _path cp0 ="+_path);
				_path = _path.substring(0, _path.lastIndexOf("/"));
				AppLog.logInfo("UrlCache.exists _path cp1 ="+_path);
			}
			_path = _path + "/_oha_default.html";
		}
		String _dir = uri.getHost();
		File _globalCacheFile = new File(globalCacheRoot + OhaOptions.curCacheDir + File.separator + _dir + _path);
		AppLog.logInfo("UrlCache.exists(), "+"_globalCacheFile="+_globalCacheFile.getPath());
		if (!isWithin(globalCacheRoot + OhaOptions.curCacheDir, _globalCacheFile)) {
			return false;
		}
		if(_globalCacheFile.exists()){
			AppLog.logInfo("UrlCache.exists(), _globalCacheFile exists");
			return true;
		}
		String strCachePath = cacheRoot + OhaOptions.curCacheDir + File.separator + _dir + _path;
    	File theFile = new File(strCachePath);
    	if (!isWithin(cacheRoot + OhaOptions.curCacheDir, theFile)) {
    		return false;
    	}
    	return theFile.exists();
	}
	
	/**
	 * Returns {bytes, nanos} accumulated since the previous call, adds the bytes to the total and
	 * zeroes both counters in one locked step. Example: chunks of 2000 and 500 bytes give {2500,
	 * t}, and an immediate second call gives {0, 0}.
	 */
	public long[] takeDownloadStats() {
		long stats[] = new long[2];
		synchronized (lock) {
			stats[0] = downloadedBytes;
			stats[1] = downloadNanos;
			totalDownloadedBytes+=downloadedBytes;
			downloadedBytes = 0;
			downloadNanos = 0;
		}
		
        // Log the total downloaded byte count
		if(AppConfig.logEnabled) Log.i(AppConfig.logTag,"Debug:downloadByteNo=" + totalDownloadedBytes);
		return stats;
	}

	/**
	 * Allows a download when the file is not cached.
	 */
	public WebResourceResponse load(String _url) throws Exception {
		return load(_url, false);
	}
	
	/**
	 * When bCacheedduty is true, a miss throws instead of downloading. The MIME type comes from
	 * the URL extension, with a "js" fallback; extension-less paths get "text/html" when
	 * AppConfig.ohaDefaultPage is set. The returned response wraps an open FileInputStream, and
	 * the stored file is served as is, with no revalidation.
	 */
	public WebResourceResponse load(String _url, boolean bCacheedduty) throws Exception {
		AppLog.logInfo("UrlCache.load("+_url+") start");
		   String mimeType = null;
		   // For a URL with no extension this yields an empty string, so the MIME lookup gives
		   // null.
		   String extension = MimeTypeMap.getFileExtensionFromUrl(_url);
	        if (extension != null) {
	        	mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	        }
	        
	        if (mimeType == null &&  extension.compareTo("js") == 0 ) {
	        	mimeType = "text/javascript";
	        }
	        AppLog.logInfo("UrlCache.load, _mimeType="+mimeType);
		   
		AppLog.logInfo("UrlCache.load, URLDecoder url="+_url);
	 	_url = _url.replace("+", "%2B");
	 	AppLog.logInfo("UrlCache.load, URLDecoder url="+_url);
		String decodedUrl = URLDecoder.decode(_url, "UTF-8");
		AppLog.logInfo("UrlCache.load, URLDecoder="+decodedUrl);
		Uri uri = Uri.parse(decodedUrl);
		String _path = uri.getEncodedPath();
		AppLog.logInfo("UrlCache.load, _uri.getEncodedPath="+_path);
		// A ";" in the path makes load return null without touching any file.
		if (_path.contains(";")){
			return null;
		}
		if(!_path.contains(".")){
			if(_path.lastIndexOf("/") +1 == _path.length()){
				AppLog.logInfo("UrlCache.load _path cp0 ="+_path);
				_path = _path.substring(0, _path.lastIndexOf("/"));
				AppLog.logInfo("UrlCache.load _path cp1 ="+_path);
			}
			_path = _path + "/_oha_default.html";
			if(AppConfig.ohaDefaultPage == true) mimeType = "text/html";	
		}
		String _dir = uri.getHost();
		// Same directory as globalCacheRoot + curCacheDir, built inline.
		File globalCachedFile = new File(filesDir.getPath()+ OhaOptions.cacheDir + OhaOptions.curCacheDir + File.separator + _dir + _path);
		AppLog.logInfo("UrlCache.load, globalCachedFile="+globalCachedFile.getPath()+", _dir="+_dir+", _path="+_path);
		if (!isWithin(filesDir.getPath()+ OhaOptions.cacheDir + OhaOptions.curCacheDir, globalCachedFile)) {
			return null;
		}
		// A global hit is served before the page cache is checked; a directory at that path
		// returns null and the page cache is not tried.
		if(globalCachedFile.exists()){
			if (globalCachedFile.isDirectory()) {
				return null;
			}
		    cachedResponse = new WebResourceResponse(mimeType, "", new FileInputStream(globalCachedFile));
			AppLog.logInfo("UrlCache.load("+_url+") end==> return _globalCachedFile");
		    return cachedResponse;
		} else {
			AppLog.logInfo("UrlCache.load _globalCachedFile("+globalCachedFile+") null");
		}
		
		String strCachePath = cacheRoot + OhaOptions.curCacheDir + File.separator + _dir + _path;
    	File theFile = new File(strCachePath);
		AppLog.logInfo("UrlCache.load("+theFile+") start");
		if (!isWithin(cacheRoot + OhaOptions.curCacheDir, theFile)) {
			return null;
		}
		
		if(theFile.exists()){
			AppLog.logInfo("UrlCache.load("+_url+")  "+ strCachePath);
			if (theFile.isDirectory()) {
				AppLog.logWarn("UrlCache.load("+_url+") exception==> _pageCacheFile is a directory");
				return null;
			}
		} else {
			AppLog.logError("UrlCache.load, _pageCacheFile does not exist, create and write dateInfo");	    
			if(bCacheedduty){
				throw new Exception("UrlCache Exception!!"+_url+" is not in cache");	    
			}
			
			try {
				// Downloads from the decoded URL into the page-cache file. On failure the listener
				// gets the decoded URL and the exception propagates.
				downloadAndStore(decodedUrl, theFile);
			} catch (Exception e) {
				if(AppConfig.logEnabled) Log.e("load", "UrlCache.load("+_url+") exception==> "+e.getMessage());
				// if connection fails we'll throw an exception and caller handles
				listener.onError(decodedUrl);	
				e.printStackTrace();
				throw e;
			}
		}

	    cachedResponse = new WebResourceResponse(mimeType, "", new FileInputStream(theFile));
		AppLog.logInfo("UrlCache.load("+_url+") end, mimeType="+mimeType+", ==> return _cachedFile");
	    return cachedResponse;
	}

	/**
	 * Downloads into the page cache root.
	 */
	public WebResourceResponse loadByNetwork(String _url) throws Exception {
		return loadByNetwork(_url, false);
	}
	
	/**
	 * Picks the global or page root, then always downloads into OhaOptions.newCacheDir, whereas
	 * load reads below curCacheDir. The MIME type comes from
	 * URLConnection.guessContentTypeFromName, and "+" is not protected before decoding.
	 */
	public WebResourceResponse loadByNetwork(String _url, boolean _isGlobal) throws Exception {
		try {

			AppLog.logInfo("UrlCache.loadByNetwork("+_url+") start, _isGlobal="+_isGlobal);
			String cacheRoot;
			if(_isGlobal){
				 cacheRoot = globalCacheRoot;
			} else{
				 cacheRoot = this.cacheRoot;
			}
			AppLog.logInfo("UrlCache.loadByNetwork("+_url+") start, _cacheRoot="+cacheRoot);
			String decodedUrl = URLDecoder.decode(_url, "utf-8");
			String mimeType = URLConnection.guessContentTypeFromName(decodedUrl);
			Uri uri = Uri.parse(decodedUrl);
			String _path = uri.getEncodedPath();
			String _domain = uri.getHost();
			if (_path.contains(";")){
				return null;
			}
			if(!_path.contains(".")){
				if(_path.lastIndexOf("/") +1 == _path.length()){
					AppLog.logInfo("UrlCache.loadByNetwork _path cp0 ="+_path);
					_path = _path.substring(0, _path.lastIndexOf("/"));
					AppLog.logInfo("UrlCache.loadByNetwork _path cp1 ="+_path);
				}
				_path = _path + "/_oha_default.html";
				AppLog.logInfo("UrlCache.loadByNetwork("+_url+") ,modify _path="+_path);
			}
			
			// Makes sure newDir exists under the chosen root; clearGlobalCache deletes that
			// directory under the global root.
			File dirFile = new File(cacheRoot + OhaOptions.newDir );
			if(!dirFile.exists()){
				dirFile.mkdirs();
			}

			File file = new File(cacheRoot + OhaOptions.newCacheDir + File.separator + _domain + _path);
			// Example: "/x/OHA/OHA_API/Test/a.js" is stored as "/x/OHA/OHA_API/a.js".
			if(_isGlobal && OhaSettings.testUrlApp){ //Test for test app
				String sPathTest = _path.replace("OHA/OHA_API/Test", "OHA/OHA_API");
				file = new File(cacheRoot + OhaOptions.newCacheDir + File.separator + _domain + sPathTest);
			}
			if (!isWithin(cacheRoot + OhaOptions.newCacheDir, file)) {
				return null;
			}
			
			try {
				downloadAndStore(decodedUrl, file);
			} catch (java.io.FileNotFoundException e) {
				e.printStackTrace();
				AppLog.logError("UrlCache.loadByNetwork FileNotFoundException("+_url+") :" + e.toString() );		
			    if(!AppConfig.rethrowErrors)
			    	throw e;
				
			} catch (SocketTimeoutException e) {
				if(AppConfig.logEnabled) Log.e("UrlCache", "UrlCache.loadByNetwork SocketTimeoutException("+_url+") :" + e.toString() );		
				// if connection fails we'll throw an exception and caller handles
				listener.onError(decodedUrl);	
				listener.onRetry(decodedUrl);
				e.printStackTrace();
				AppLog.logError("UrlCache.loadByNetwork SocketTimeoutException("+_url+") :" + e.toString() );
				throw e;
				
			} catch (Exception e) {
				e.printStackTrace();
				if(AppConfig.logEnabled) Log.e("UrlCache", "UrlCache.loadByNetwork Exception("+_url+") :" + e.toString() );		
				listener.onError(decodedUrl);	
				throw e;
			}

			// The open stream is handed to the response and is not closed here.
			FileInputStream stream = new FileInputStream(file);
			AppLog.logInfo("UrlCache.loadByNetwork("+_url+") end");
		    return new WebResourceResponse(mimeType, "", stream);
		} catch (java.io.FileNotFoundException e) {
			e.printStackTrace();
			AppLog.logError("UrlCache.loadByNetwork Exception(" + e.getMessage()+")");
		    if(!AppConfig.rethrowErrors)
		    	throw e;
		}
		
		return null;
	}
	
	public void clearGlobalCache() throws Exception{
		File dirFile = new File(globalCacheRoot + OhaOptions.newDir );
		deleteRecursively(dirFile);
	};
	
	/**
	 * Deletes only the newCacheDir tree of the page root; the curCacheDir files that load serves
	 * are left in place.
	 */
	public void clearPageCache() throws Exception{
		File dirFile = new File(cacheRoot + OhaOptions.newCacheDir );
		deleteRecursively(dirFile);
	};
	
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces the root with a name relative to the files dir, ignoring cacheId; a later
	 * setCacheId overwrites it again.
	 */
	public void setPageCacheRoot(String pageRoot) {
		this.cacheRoot = filesDir.getPath() + File.separator + pageRoot;
		AppLog.logInfo("setPageCacheRoot="+this.cacheRoot);
	}

	/**
	 * Same root rule as the constructor: a negative id selects "OhaPageCache", any other id
	 * selects "OhaPage_<id>".
	 */
	public void setCacheId(int cacheId) {
		this.cacheId=cacheId;
		if (cacheId < 0) {
			cacheRoot = filesDir.getPath() + File.separator + "OhaPageCache";
		} else {
			cacheRoot = filesDir.getPath() + File.separator + "OhaPage_" + this.cacheId;
		}
	}

	private Random random;

	
}
