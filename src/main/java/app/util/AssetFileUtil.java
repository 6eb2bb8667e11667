/*
 * Locates a file under the app's internal files directory, deletes file trees, checks whether an
 * asset exists, reduces a URL to a cache key, and copies asset trees to disk. copyAssetDir drives
 * the copy. It calls ensureDirectory on the destination, lists the asset folder, and for each
 * entry either calls copyAssetFile or recurses into itself. Both instance copy methods read the
 * static appContext, which only the constructor sets, so an instance must be built before copying.
 * The static helpers take their context or path as arguments and report failure by returning null,
 * false or the input unchanged.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import app.bratalia.core.AppConstants;

import com.syvimex.home.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AssetFileUtil {
	/**
	 * Static, so each new AssetFileUtil replaces the context that every instance's copy methods
	 * use.
	 */
	static Context appContext;
	public AssetFileUtil(Context appContext) {

		this.appContext=appContext;

	}
	
	/**
	 * Lists the directory formed by the internal files directory plus strPath, and returns the
	 * absolute path of the entry at index min(count, 5) minus 1. With three entries it returns the
	 * third; with eight it returns the fifth. It returns null when the directory is missing,
	 * unreadable or empty, or when any exception occurs. Entry order is whatever File.listFiles
	 * gives, and that method promises no ordering.
	 */
	public static  String getFirstFilePath(Context context, String strPath) {
		String strPathResult = "";
		try {

			String strAssetsBasePath = context.getFilesDir() + "/";
			String strRelativePath = strPath;
			String strPathTemp = strAssetsBasePath + strRelativePath;

			if (AppConstants.isDebugLogging)
				Log.i("GetFolderFilesPath",
						"GetFolderFilesPath: strPath=" + strPathTemp);
			File[] filesInFolder = null;
			filesInFolder = new File(strPathTemp).listFiles();
			// listFiles returns null when the path is not a directory or cannot be read.
			if (filesInFolder == null) {
				return null;
			}
			if (!(filesInFolder.length > 0)) {
				return null;
			}

			for (int j = 0, len = filesInFolder.length; j < len; j++) {
				// Each pass overwrites strPathResult, so the last entry visited before index 5 is
				// the one returned.
				if (j < 5) {
					strPathResult = filesInFolder[j].getAbsolutePath();
					String strName = filesInFolder[0].getName();
					if (AppConstants.isDebugLogging) {
						Log.i("SentFolderFiles",
								"GetFolderFilesPath: strPath=" + strPathResult);
						Log.i("SentFolderFiles",
								"GetFolderFilesPath: strName=" + strName);
					}
				} else {
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return strPathResult;
	}

	/**
	 * 递归删除文件和文件夹
	 * 
	 * @param file
	 *            要删除的根目录
	 */
	public static void deleteRecursive(File file) {
		// Children are deleted before their directory because File.delete cannot remove a
		// non-empty directory. The boolean results of delete are ignored, so a failed deletion
		// goes unreported.
		if (file.isDirectory()) {
			for (File fileTmp : file.listFiles()) {
				deleteRecursive(fileTmp);
			}
		}
		file.delete();
	}

	public static boolean assetExists(Context context, String fileName) {

		InputStream inputStream = null;

		fileName = fileName.replace("file:///android_asset/", "");

		AssetManager assets = context.getResources().getAssets();

		try {

			inputStream = assets.open(fileName);

			if (inputStream != null)

				return true;

			else

				return false;

		} catch (final IOException e) {

			e.printStackTrace();

			return false;

		} finally {

			if (inputStream != null) {

				try {

					inputStream.close();

				} catch (IOException e) {

					e.printStackTrace();

				}

			}

		}

	}
	
	
	
	static public String  getCachePath (String strUrl)
	{
		if(strUrl==null)
			return null;
		if(strUrl.length()==0)
			return strUrl;
		try {
			AppLog.logInfo("strGetCachePath cp0.0  strUrl="+strUrl);
			URL url = new URL(strUrl);
			String _path=url.getPath();
			int nEorPort = url.getPort();
			AppLog.logInfo("strGetCachePath cp0.0  _newPath="+url.getPort());
			if (AppConfig.logEnabled) 
				Log.d("TAG", "strGetCachePath strUrl: "+strUrl+";_path="+_path);
			// Any path containing a dot is treated as ending in a file name and is cut just after
			// its last slash. This includes a dotted directory such as "/v1.2/x", which becomes
			// "/v1.2/".
			if (_path.length() > 0) {
				if (_path.contains(".")) {
					_path = _path.substring(0, _path.lastIndexOf("/") + 1);
				}
			}
			URL newUrl = null;
			// Both branches rebuild the URL from the protocol, host and trimmed path only, which
			// drops any query or fragment; the second branch also keeps an explicit port.
			if (nEorPort == -1) {
				newUrl = new URL(url.getProtocol(), url.getHost(), _path);
			} else {
				newUrl = new URL(url.getProtocol(), url.getHost(), nEorPort,
						_path);
			}
			newUrl.toString();
			// getFile starts with "/", so joining it after another "/" yields a double slash, for
			// example "host//a/b/".
			String _newPath = newUrl.getAuthority() + "/" + newUrl.getFile();

								
				AppLog.logInfo("strGetCachePath cp0  _newPath="+_newPath);
				AppLog.logInfo("strGetCachePath cp0  getPort="+newUrl.getPort());
				AppLog.logInfo("strGetCachePath cp0  getFile="+newUrl.getFile());
				AppLog.logInfo("strGetCachePath cp0  getProtocol="+newUrl.getProtocol());
				AppLog.logInfo("strGetCachePath cp0  getAuthority="+newUrl.getAuthority());
			// Removes one trailing slash, so a directory key and the same key without the slash
			// come out the same.
			if(_newPath.substring(_newPath.length()-1).equals("/"))
			{
				_newPath=_newPath.substring(0,_newPath.length()-1);
				AppLog.logInfo("strGetCachePath  cp1 _newPath="+_newPath);				
			}
		
			return _newPath;

		} catch (MalformedURLException e) {
			
			e.printStackTrace();
			AppLog.logError("strGetCachePath  Exception, message="+e.getMessage()+";org url ="+strUrl);				

			return strUrl;
		}
	}

	/**
	 * Appends "/" unless it is already the last character. An empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public String appendSlash(String dirPath) {

		return dirPath.charAt(dirPath.length() - 1) == '/' ? dirPath : dirPath
				+ "/";

	}

	/**
	 * Copies the asset in chunks of up to 1024 bytes until read returns -1. FileOutputStream
	 * creates or truncates the destination, and the destination's parent directory must already
	 * exist; copyAssetDir makes sure of that. The source is read through the static appContext.
	 */
	public void copyAssetFile(String asset_file_path, // path to file in
														// project assets eg:
														// "directory1/filename.sta"
			String dest_file_path // path to copy to eg:
									// "/data/data/packagename/your_app_dir/filename.sta"
	) throws IOException {

		InputStream in_stream = appContext.getAssets().open(asset_file_path);

		OutputStream out_stream = new FileOutputStream(dest_file_path);


		byte[] buffer = new byte[1024];

		int len;

		while ((len = in_stream.read(buffer)) > 0) {

			out_stream.write(buffer, 0, len);

		}

		in_stream.close();

		out_stream.close();

		}

	// copyDirorfileFromAssetManager
	/**
	 * Copies an asset directory recursively and returns arg_destinationDir.
	 */
	public String copyAssetDir(String arg_assetDir, String arg_destinationDir)
			throws IOException {
		String final_path = null;
		
		
		AppLog.logInfo("copyDirorfileFromAssetManager:arg_assetDir="+arg_assetDir);						
		AppLog.logInfo("copyDirorfileFromAssetManager:arg_destinationDir="+arg_destinationDir);						

		File dest_dir_path = new File(arg_destinationDir);

		// The destination directory is created before listing so that copyAssetFile can open files
		// inside it.
		ensureDirectory(dest_dir_path);

		AssetManager mgr = appContext.getAssets();
		String sPath[] = mgr.list(arg_assetDir);
		int len = sPath.length;

		AppLog.logInfo("copyDirorfileFromAssetManager:files.length="+len);						
		for (int i = 0; i < len; i++) {
			final_path = appendSlash(arg_assetDir) + sPath[i];

			String files[] = mgr.list(final_path);
			// An entry whose own listing is empty is treated as a file and copied. Any other entry
			// is recursed into, with a matching subpath under the destination.
			if (files.length == 0) {

				AppLog.logInfo("copyDirorfileFromAssetManager: It is a file");	

				copyAssetFile(final_path, appendSlash(arg_destinationDir)
						+ sPath[i]);

			}

			else {

				AppLog.logInfo("copyDirorfileFromAssetManager:sub directory="+sPath[i]);	

				copyAssetDir(final_path, appendSlash(arg_destinationDir)
						+ sPath[i]);

			}

		}
		AppLog.logInfo("copyDirorfileFromAssetManager:return dest_dir_path="+arg_destinationDir);	

		return arg_destinationDir;

	}

	/**
	 * Throws if a non-directory occupies the path. Otherwise it creates any missing parents and
	 * then checks isDirectory rather than the return value of mkdirs, so a directory that already
	 * exists once mkdirs runs still passes.
	 */
	public void ensureDirectory(File directory_name) throws IOException {

		if (directory_name.exists()) {

			if (!directory_name.isDirectory()) {

				throw new IOException(
						"Can't create directory, a file is in the way");

			}

		} else {

			directory_name.mkdirs();

			if (!directory_name.isDirectory()) {

				throw new IOException("Unable to create directory");

			}

		}

	}

}
