/*
 * Fetches text either from the app's assets or over HTTP, and offers static helpers that reshape
 * and compare URLs. The constructor resolves the target from a base URL and a file name into the
 * url field. load() then validates url and either reads asset text through readAssetText or
 * handles a network URL. For a network URL it resolves the host with DnsResolveTask on a thread it
 * waits on for up to one second, then runs an HttpLoadTask on another thread it waits on for up to
 * connectTimeout. Results land in content and loadedContent. Failures surface as exceptions and,
 * outside debug mode, as toasts posted to the main looper.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.syvimex.OHA.OhaBaseTask;
import com.syvimex.home.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WebLoader {
		
	/**
	 * Holds the raw text from the last load attempt; loadedContent receives a copy only when load
	 * reaches its end.
	 */
	public String content="";
	public String loadedContent = "";
	public String url="";	
	/**
	 * All three values are in milliseconds. connectTimeout serves both as the HTTP connect timeout
	 * and as how long load waits for the request thread.
	 */
	public int connectTimeout=1000;
	public int socketTimeout=1000;
	public int poolTimeout=1000;
	/**
	 * Bound to the main looper so that worker threads can post toasts through it.
	 */
	Handler handler=new Handler(Looper.getMainLooper());
	HttpClient client;
	private  Context context;
	public WebLoader(Context context,String url1,String _filename)
	{
		this.context=context;
		String _Url =url1;
		AppLog.logInfo("UsefulMethod_net conductor, _Url="+_Url+", _filename="+_filename);
		if(_filename.length()==0)
		{
			this.url=_Url;
			return;
		}
		if(_Url.indexOf("http")==-1&&_Url.indexOf("file:///android_asset")==-1&&_Url.indexOf("app_gen")==-1){
			AppLog.logError("UsefulMethod_net.Load, url format fail urlStr="+url);
			return;
		}
		
		if(_Url.compareTo("app_gen")==0)
		{
			this.url=_Url+"/"+_filename;
			return;
		}
		
		try
		{			
			URL newUrl = new URL(_Url);			
			String newPath = newUrl.getPath();			 
			if(newPath.contains("."))//file
			{
				int nIndex = newPath.lastIndexOf("/");
				newPath = newPath.substring(0, nIndex + 1);	
				newPath=newPath+_filename;
				
			}
			else{//Dir 
				newPath=newPath+"/"+_filename;
			}
			// A file:/// base has no host, and URL.toString would drop its "//", which load() needs.
			if(newUrl.getHost().length()==0)
				this.url = newUrl.getProtocol()+"://"+newPath;
			else
				this.url = new URL(newUrl.getProtocol(), newUrl.getHost(), newUrl.getPort(), newPath).toString();
			AppLog.logInfo("UsefulMethod_net conductor end, urlStr="+this.url);
		} 
		catch (MalformedURLException e) 
		{			
			e.printStackTrace();
			AppLog.logError("UsefulMethod_net conductor Exception, message="+e.getMessage());
		}
		 		
	}
	
	static public String   stripLastSegment (String urlStr)
	{
		String _path="";		
		String _newPath=urlStr;	
		if(urlStr.indexOf("http")==-1&&urlStr.indexOf("file:///android_asset")==-1&&urlStr.indexOf("app_gen")==-1){
			AppLog.logError("UsefulMethod_net.GetWebLoadUrlLasSlash, url format fail urlStr="+urlStr);
			return urlStr;
		}
		
		try
		{			
			URL newUrl = new URL(urlStr);
			_path = newUrl.getPath();			
			_newPath=_path;
			 
			if(_path.contains(".")){
				int nIndex = _path.lastIndexOf("/");
				_newPath = _path.substring(0, nIndex);	 
			}
			newUrl = new URL(newUrl.getProtocol(), newUrl.getHost(), newUrl.getPort(), _newPath);
			_newPath = newUrl.toString();
			AppLog.logInfo("UsefulMethod_net GetWebLoadUrlLasSlash end, _newPath="+_newPath);				
			
			
			
		} 
		catch (MalformedURLException e) 
		{
			
			e.printStackTrace();
			AppLog.logError("UsefulMethod_net GetWebLoadUrlLasSlash Exception, message="+e.getMessage());
		}		
		return _newPath;

	}
	static public  boolean hasFileName(String url)
	{
		try
		{
			String strFileName = getFileName(url);
			if (strFileName.length() > 0)
				return true;
			else
				return false;
		}
		catch(Exception s)
		{
			s.printStackTrace();
			return false;
		}
	}
	static public String   addTrailingSlash(String url)
	{
		try
		{
			URL newUrl = new URL(url);			
			String path = newUrl.getPath();	
			if(!path.contains("."))//folder
			{
				if(url.lastIndexOf("/")+1<url.length()){
					url+="/";
				}
			}			
			
		}
		catch(Exception s)
		{
			s.printStackTrace();
		}
		return url;
	}
	static public String   toDirectoryUrl(String url)
	{
		try
		{
			URL newUrl = new URL(url);			
			String path = newUrl.getPath();			
			if(path.contains("."))//file
			{
				int nIndex = path.lastIndexOf("/");
				String newPath = path.substring(0, nIndex);			
				newUrl = new URL(newUrl.getProtocol(), newUrl.getHost(), newUrl.getPort(), newPath);	
				url = newUrl.toString();
				
				
			}
			else
			{
				newUrl = new URL(newUrl.getProtocol(), newUrl.getHost(), newUrl.getPort(), path);	
				url = newUrl.toString();
			}
			if(url.lastIndexOf("/")!=url.length()-1){
				url+="/";
			}
			
		}
		catch(Exception s)
		{
			s.printStackTrace();
		}
		return url;
	}
	static public boolean isSameUrl(String strUrl1,String strUrl2){		
		AppLog.logInfo("compareToIgnoreCase _strUrl1="+strUrl1+";_strUrl2="+strUrl2);
		String strCompareWithStriped=stripLastSegment(strUrl1);
		String strSecond=stripLastSegment(strUrl2);
		int nCompareRet=strCompareWithStriped.compareToIgnoreCase(strSecond);
		if(nCompareRet==0)
			return true;
		else
			return false;

	}
		public static  String getFileName(String url) {
	    if (url == null) {
	        return "";
	    }
	    try {
	        URL resource = new URL(url);
	        String host = resource.getHost();
	        if (host.length() > 0 && url.endsWith(host)) {
	            // handle ...example.com
	            return "";
	        }
	    } catch(MalformedURLException e) {
	        return "";
	    }
	    	    
	    int startIndex = url.lastIndexOf('/') + 1;
	    int length = url.length();
	    int end =  url.lastIndexOf('?');
	    end = (end == -1 ? length : end);
	    int hashindex = url.lastIndexOf('#');
	    hashindex=(hashindex == -1 ? length : hashindex);
	    
	    int  min=Math.min(end, hashindex );
	    
	    String fName=url.substring(startIndex, min);
	    return fName;
	}
	
	/**
	 * Only resolves the host name; no connection is made. The lookup runs on its own thread, and
	 * the method waits at most 1000 ms for it. A lookup still running after that gives false and
	 * leaves its thread going.
	 */
	public static  boolean isHostReachable(String host)
	{
		boolean blRet = false;
		
	  try 
	  {
		  DnsResolveTask checker=new DnsResolveTask(host);
		  Thread m_handler =new Thread(checker);		  
		  m_handler.start();
		  m_handler.join(1000);
		  InetAddress addr=checker.getAddress();
		  if(addr!=null){
			  blRet = true;              
		  }
	    
	  } catch (Exception unknownHost) {       
		  
	  } 
	 
	  return blRet;
	}


	/**
	 * Executes one request on its own thread and stores the response body as a string in result.
	 * Each failure is logged and, unless AppConfig.isDebug is set, shown as a toast posted to the
	 * main looper.
	 */
	public static class HttpLoadTask implements Runnable {

		String			result = "";
		HttpClient		client;
		/**
		 * Cleared in debug builds so that failures are only logged.
		 */
		HttpGet 		request;boolean showToast=true;
		Handler handler=new Handler(Looper.getMainLooper());
		private  Context context;
		public HttpLoadTask(HttpClient httpClient,HttpGet request,Context context){
			
			this.client = httpClient;
			this.context=context;
			this.request=request;
			if(AppConfig.isDebug){
				showToast=false;
			}
		}
		public synchronized String getResult(){
			return this.result;
		}
		

	
		public void run() {
			
			try {
				
				
				AppLog.logInfo("UsefulMethod_net.Load, sp1= start execute..");
				// ConnectionPoolTimeoutException is a subclass of ConnectTimeoutException in
				// HttpClient, so its catch must come first. Every failure leaves result as "".
				HttpResponse sret=client.execute(request);
				AppLog.logInfo("UsefulMethod_net.Load, sp2= end execute..");
				this.result = EntityUtils.toString(sret.getEntity());
				


			} catch (ConnectionPoolTimeoutException cptexped) {

				cptexped.printStackTrace();
				AppLog.logInfo("UsefulMethod_net.Load, ConnectionPoolTimeoutException.."
						+cptexped.toString());
				if(showToast==true){
					// The exception text passed to OhaBaseTask is read back as this.key inside
					// run.
					handler.post(new OhaBaseTask(cptexped.toString()) {

						@Override
						public void run() {
							
							Toast.makeText(context, "ConnectionPoolTimeoutException"+this.key,
									Toast.LENGTH_SHORT).show();						
						}
					});
				}

			} catch (SocketTimeoutException stexped) {
				stexped.printStackTrace();
				AppLog.logInfo("UsefulMethod_net.Load, SocketTimeoutException.."
						+stexped.toString());
				if(showToast==true){
					handler.post(new OhaBaseTask(stexped.toString()) {

						@Override
						public void run() {
							
							Toast.makeText(context,
									"SocketTimeoutException:"+this.key,
									Toast.LENGTH_SHORT).show();						
						}
					});
				}

			} catch (ConnectTimeoutException ctoexped) {
				ctoexped.printStackTrace();
				AppLog.logInfo("UsefulMethod_net.Load, ConnectTimeoutException.."
						+ctoexped.toString());
				if(showToast==true){
					handler.post(new OhaBaseTask(ctoexped.toString()) {

						@Override
						public void run() {
							
							Toast.makeText(context,
									"ConnectTimeoutException:"+this.key,
									Toast.LENGTH_SHORT).show();						
						}
					});
				}

			} catch (Exception unknown) {
				unknown.printStackTrace();
				AppLog.logInfo("UsefulMethod_net.Load, Exception.."
						+unknown.toString());
				if(showToast==true){
					handler.post(new OhaBaseTask(unknown.toString()) {

						@Override
						public void run() {
							
							Toast.makeText(context, "Exception:"+this.key,
									Toast.LENGTH_LONG).show();						
						}
					});
				}
			

			}
			
		
			// Runs after success and after every caught failure, so a client cannot be reused;
			// load creates a fresh one on each call.
			client.getConnectionManager().shutdown();		

		}
	}
	public String readAssetText() {
   
    InputStream is = null;
    try {
        is = context.getAssets().open(url.replace("file:///android_asset/", ""));
        StringBuilder builder = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
        String line;
        while ((line = br.readLine()) != null) {
            builder.append(line);
        }
        br.close();
        
        return Html.fromHtml(builder.toString()).toString();
    } catch (IOException ioe) {
        ioe.printStackTrace();
        return null;
    }
}
	/**
	 * Lets load throw checked exceptions, such as the plain Exception below, without declaring
	 * them.
	 */
	@SneakyThrows
	public String load()
	{
		AppLog.logInfo("UsefulMethod_net.Load, urlStr="+url);	
	
		boolean debugMode = AppConfig.isDebug;
		
		// The same three-prefix check as the constructor, so an empty url left by a failed
		// constructor ends here with an exception.
		if(url.indexOf("http")==-1&&url.indexOf("file:///android_asset")==-1&&url.indexOf("app_gen")==-1){
			AppLog.logError("UsefulMethod_net.Load, url format fail urlStr="+url);
			throw new Exception("UsefulMethod_net.Load, url format fail urlStr="+url);
			
		}
		
		// Any url without "http" is read from the assets, without its file:///android_asset/ prefix.
		if(url.indexOf("http")==-1)//Asset
		{
			content = readAssetText();
	
		}else{//网络资源
			URL netUrl = new URL(url);
				try {
			
					// Resolving first means an unresolvable host ends load with an exception after
					// about one second of waiting. The catch below rethrows it.
					if (!isHostReachable(netUrl.getHost())) {
						if(!debugMode){
						handler.post(new OhaBaseTask("") {

							@Override
							public void run() {
								
								Toast.makeText(context, "cannot get dns host"+this.key,
										Toast.LENGTH_SHORT).show();						
							}
						});
						}
						throw new Exception("get net host fail");
					} 
					else {
					
						if(!debugMode){
						handler.post(new OhaBaseTask("") {
							@Override
							public void run() {
								
								Toast.makeText(context, "get dns host ok"+this.key,
										Toast.LENGTH_SHORT).show();
							}

						});
						}
					}
				}catch (Exception e2) {
					e2.printStackTrace();
					throw e2;
				}
				HttpGet httpget=new HttpGet(url);

				
				
			    HttpParams httpParameters = new BasicHttpParams();	    
			
			    HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
			   
			    HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
			  
			    ConnManagerParams.setTimeout(httpParameters, this.poolTimeout);
			   
				client=new DefaultHttpClient(httpParameters); 
				try {		

					AppLog.logInfo("UsefulMethod_net.Load, jStr start;mtimeoutConnection="+connectTimeout);	
					//客户发送数据的超时
					HttpLoadTask checker=new HttpLoadTask(client,httpget,context);
					Thread m_handler =new Thread(checker);
					 
					m_handler.start();
					// Waits no longer than connectTimeout. If the request has not finished,
					// getResult still returns "", and the thread keeps running. With the default
					// 1000 ms, a server that answers in 1.5 s leaves content as "".
					m_handler.join(connectTimeout);
					content = checker.getResult();
					AppLog.logInfo("UsefulMethod_net.Load, jStr.."+content);
	
				} catch (Exception e) {
					e.printStackTrace();	
					AppLog.logError("UsefulMethod_net.Load, Exception.."+e.toString());
					{
					if(!debugMode){
					handler.post(new OhaBaseTask(e.toString()) {
						@Override
						public void run() {
							
							Toast.makeText(context, "UsefulMethod_net.Load,Exception"+this.key,
									Toast.LENGTH_SHORT).show();							
						} 
					});
				}//if
					}
					// HttpLoadTask catches its own failures, so only starting the thread or an
					// interrupted join can reach this rethrow.
					throw e;
				}		

		}//not asset

		// Reached on both the asset path and the network path. After an asset read error, content
		// is null.
		loadedContent=content;
		if(AppConfig.logEnabled){
			
			Log.i(AppConfig.logTag,"OHACTRL:"+loadedContent);
		}
			
		return loadedContent;
	}
	 /**
	  * Stores the result of getByName through a synchronized setter, so the waiting thread reads
	  * it through the synchronized getter. On UnknownHostException the address stays null.
	  */
	 private static class DnsResolveTask implements Runnable {

		private String host;

		private InetAddress address;
		
		

		public DnsResolveTask(String host) {
			
			this.host = host;
		}
		
		public synchronized InetAddress getAddress() {
			return address;
		}
		
		public synchronized void setAddress(InetAddress address) {
			this.address = address;
		}
		public void run() {
			try {
				
				this.setAddress(InetAddress.getByName(host));
			} catch (UnknownHostException e) {				
				e.printStackTrace();
			}
		}
	} 



}
