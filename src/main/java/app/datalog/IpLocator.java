/*
 * Finds the device's city, country and coordinates from its public address through two HTTP
 * lookups, each run on its own background thread. locateByGeoPlugin is the first path: it fetches
 * and parses one service's JSON. On a non-200 status or any exception it starts locateByIpApi,
 * which first scrapes a name with fetchCityName, then queries ipApiUrl with it and parses that
 * reply. Both parsers update this instance's one LocationInfo and write the in-China flag and any
 * coordinates to AppPrefs. They then call the listener without a null check, so setListener must
 * run before either lookup finishes.
 */
package app.datalog;

import android.util.Log;

import app.config.AppPrefs;
import app.bratalia.core.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class IpLocator {
	/**
	 * Static, so every instance shares the last scraped value. It is returned again when a later
	 * fetch throws or gets a page shorter than five characters.
	 */
	static String cityName="";
	public static String lookupUrl="http://www.cz88.net/ip/viewip778.aspx";
	/** The two lookup services; fetchCityName's answer is appended to ipApiUrl. */
	public static String geoPluginUrl="http://www.geoplugin.net/json.gp";
	public static String ipApiUrl="http://ip-api.com/json/";
	/**
	 * Reads the whole page, then takes the text from eleven characters past the IPMessage marker
	 * up to the next closing span tag. Any exception is logged and the previous cityName is
	 * returned, for example substring getting a negative end when no tag follows.
	 */
	public  String fetchCityName()		{
		BufferedReader in = null;
		try {
			  URL url = new URL(lookupUrl);
		        in = new BufferedReader(new InputStreamReader(url.openStream  ()));
		        StringBuffer buffer   = new StringBuffer("");
		        String line = "";
		        while ((line = in.readLine()) != null){
		            buffer.append(line +"\r\n");
		        }
		        in.close();
		        String strData = buffer.toString();
		        
		        if(strData.length()<5)
		        	return cityName;
		        
		        int begin =strData.indexOf(("IPMessage")) + 11;
		        
		        int end = strData.indexOf(("</span>"),begin);
		        
		        cityName = strData.substring(begin, end);
		        if(AppConstants.isDebugLogging) Log.d("ip","cityName ip= "+cityName);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
        return cityName;
	}
	
	/**
	 * The empty and "0" defaults mark fields no reply has filled. The parsers keep the old value
	 * when a key is missing, so one object can hold results from several lookups.
	 */
	public static class LocationInfo
	{
		public String country = "";
		public String city = "";
		public String latitude ="0";
		public String longitude="0";
	}
	
	public static interface LocationListener
	{
		void onLocated(LocationInfo locationInfo);
	}
	
	LocationInfo info = new LocationInfo();
	LocationListener listener;
	
	public void setListener(LocationListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The flag depends on whether "China" appears anywhere in the raw body, not only in the
	 * country field.
	 */
	void parseIpApiJson(String strData){

		if(!strData.contains("China")){
			AppPrefs.setInChina(false);
		        Logger.info("ip address : SetIpInfoFirstSource: false");
		}
		else{
			AppPrefs.setInChina(true);
		        Logger.info("ip address : SetIpInfoFirstSource: true");
		}
		    
        {
        	int begin =0,end=0;
            
            //"city": "Shenzhen",
            begin = strData.indexOf(("city\":")) + 6;
            end = strData.indexOf(("\","), begin) ;
            // For "city":"Shenzhen", begin lands on the opening quote after the six-character key.
            // substring(begin+1, end) drops that quote and stops at the closing quote and comma,
            // giving Shenzhen. begin > 5 fails only when indexOf returned -1.
            if (begin > 5 && end > 0)
            {
                info.city = strData.substring(begin+1, end);
            }
           
		//"country": "China",
		begin = strData.indexOf(("country\":")) + 9;
        end = strData.indexOf(("\","), begin) ;
        if (begin > 8 && end > 0)
        {
            info.country = strData.substring(begin+1, end);
        }
		   
		//"lat": 22.551,
		 begin = strData.indexOf(("\"lat\":")) + 6;
		 end   = strData.indexOf((","),begin);
        if (begin > 5 && end > 0)
        {
            info.latitude = strData.substring(begin, end);
        }
		        
		//"lon": 114.131
		 begin = strData.indexOf(("\"lon\":")) + 6;
		 end   = strData.indexOf((","),begin);
        if (begin > 5 && end > 0)
        {
            info.longitude = strData.substring(begin, end);
        }
        if(AppConstants.isDebugLogging) Log.d(AppConstants.tensCommand,"ip address : " + info.city + "," + info.country + "," + info.latitude + "," + info.longitude);
        
        // Coordinates are saved only when both differ from the "0" defaults. The listener is
        // called either way.
        if(!info.longitude.equals("0") && !info.latitude.equals("0"))
		 {
			 AppPrefs.setLongitude(info.longitude);
			 AppPrefs.setLatitude(info.latitude);
		 }
        listener.onLocated(info);
        }
	}

	/**
	 * The new thread waits one second and calls fetchCityName on itself before querying. Connect
	 * timeout is 2000 ms, read timeout 1000 ms.
	 */
	public void locateByIpApi() {
		new Thread() {
			@Override
			public void run() {
				HttpClient httpClient = null;
				try {
					  Thread.sleep(1000);
					  String cityName = fetchCityName();
			          if(AppConstants.isDebugLogging) Log.d("ip","cityName ip= "+cityName);
			        
					  HttpParams httpParams = new BasicHttpParams();  
			          HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
						
						HttpConnectionParams.setSoTimeout(httpParams, 1000);
						
			          httpParams.setParameter("charset", "UTF-8");  
						
							httpClient = new DefaultHttpClient(httpParams);
							// URLEncoder writes spaces as +. Replacing them with %20 suits a URL
							// path, so New York becomes New%20York.
							String strURL = ipApiUrl+URLEncoder.encode(cityName, "UTF-8").replace("+", "%20");
							
							HttpGet ggg = new HttpGet(strURL);

							HttpResponse response = httpClient.execute(ggg);

							// Non-200 replies are dropped with no retry, so the listener is not
							// called on that path.
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
							{
								String strIpData = EntityUtils.toString(response.getEntity());
								if(AppConstants.isDebugLogging) Log.d("ip","strIpData_1 = "+strIpData);
								parseIpApiJson(strIpData);
						}
						            
                    }
					catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (httpClient != null)
							httpClient.getConnectionManager().shutdown();
					}

                }
            }
        .start();
	}

	//http://www.geoplugin.net/json.gp
	void parseGeoPluginJson(String strData){

			if(!strData.contains("China")){
				AppPrefs.setInChina(false);
			        Logger.info("ip address : SetIpInfoSecoundSource: false");
			}
			else{
				AppPrefs.setInChina(true);
			        Logger.info("ip address : SetIpInfoSecoundSource: true");
			}
		{
			int begin =0,end=0;
			// The key text ends with the value's opening quote, so "geoplugin_city":"Shenzhen",
			// yields Shenzhen up to the next closing quote and comma. begin > 17 rejects a missing
			// key (-1 + 18). end - begin > 1 keeps the old value when the new one is empty or one
			// character long.
			begin = strData.indexOf(("\"geoplugin_city\":\"")) + 18;
			end = strData.indexOf(("\","), begin) ;
			if (begin > 17 && end > 0 && end - begin > 1)
			{
			    info.city = strData.substring(begin, end);
			}

			 // Same pattern for the other keys, with offsets of 25, 22 and 23 characters and each
			 // check one lower.
			 begin = strData.indexOf(("\"geoplugin_countryName\":\"")) + 25;
			 end = strData.indexOf(("\","), begin) ;
			if (begin > 24 && end > 0 && end - begin > 1)
			{
				info.country = strData.substring(begin, end);
			}

			 begin = strData.indexOf(("\"geoplugin_latitude\":\"")) + 22;
            end   = strData.indexOf(("\","),begin);
            if (begin > 21 && end > 0 && end - begin > 1)
            {
                info.latitude = strData.substring(begin, end);
            }

			 begin = strData.indexOf(("\"geoplugin_longitude\":\"")) + 23;
			 end   = strData.indexOf(("\","),begin);
			 if (begin > 22 && end > 0 && end - begin > 1)
			 {
				 info.longitude = strData.substring(begin, end);
			}

			if(AppConstants.isDebugLogging)
				Log.d(AppConstants.tensCommand,"ip address_2 : "
					+ info.city + "," + info.country + "," + info.latitude + "," + info.longitude);

			 if(AppConstants.isDebugLogging)
				Log.d(AppConstants.tensCommand,"ip address : "
					 + info.city + "," + info.country + "," + info.latitude + "," + info.longitude);
			if(!info.longitude.equals("0") && !info.latitude.equals("0"))
			{
				AppPrefs.setLongitude(info.longitude);
				AppPrefs.setLatitude(info.latitude);
			}
			listener.onLocated(info);
		}
	}

	/**
	 * Waits one second, then requests geoPluginUrl with the same 2000 ms connect and 1000 ms read
	 * timeouts.
	 */
	public void locateByGeoPlugin() {
	    new Thread() {
	         @Override
	          public void run() {
	         HttpClient httpClient = null;
	         try {
				 Thread.sleep(1000);
				 if(AppConstants.isDebugLogging) Log.d("TAG", "locateCityName_2 Thread start ");
				 String urlStr = geoPluginUrl;
				 HttpGet get = new HttpGet(urlStr);
				 HttpParams httpParams = new BasicHttpParams();
				 HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
				 HttpConnectionParams.setSoTimeout(httpParams, 1000);
				 httpParams.setParameter("charset", "UTF-8");
				 httpClient = new DefaultHttpClient(httpParams);
                 HttpResponse response = httpClient.execute(get);

								int i=response.getStatusLine().getStatusCode();
					if (i == HttpStatus.SC_OK)
					{
						  String str = EntityUtils.toString(response.getEntity());
						        if(AppConstants.isDebugLogging) Log.d("ip","strIpData_2 = "+str);
						        
						        if(AppConstants.isDebugLogging) Log.d("TAG", "locateCityName_2 Thread HTTP_OK "  + str );
								parseGeoPluginJson(str);
				
						}
					else{
						// fall back to the other lookup service
						locateByIpApi();
						if(AppConstants.isDebugLogging)Log.d("TAG", "locateCityName_2 Thread HTTP_NOKOK: " +i);
					}
            }
            catch (Exception e) {
            	e.printStackTrace();

			    // This catch covers everything in the try, including exceptions from
			    // parseGeoPluginJson or the listener, so those also start the second lookup on a
			    // new thread.
			    locateByIpApi();
				if(AppConstants.isDebugLogging) Log.e("TAG", "locateCityName_2 Thread Exception " + e.toString());
           } finally {
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
           }
       }
   }
   .start();
	}


}
