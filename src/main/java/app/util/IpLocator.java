/*
 * Looks up the device's approximate location from public IP geolocation services on background
 * threads. startGeoPluginLookup is the primary path: after a one-second delay it requests a
 * geoplugin JSON reply and hands it to parseGeoPluginJson, and on a non-200 status or any
 * exception it falls back to startIpApiLookup. That fallback first scrapes a text value from the
 * HTML page at sourceUrl via fetchCityName, then appends it to an ip-api request and parses the
 * reply with parseIpApiJson. Both parsers write into the one shared IpInfo, record an in-China
 * flag in AppPrefs and call the listener on the worker thread.
 */
package app.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import app.config.AppPrefs;
import app.datalog.Logger;
import app.bratalia.core.AppConstants;

public class IpLocator {


    /**
     * Page scraped by fetchCityName; public, static and non-final, so any code can reassign it
     * before a lookup starts.
     */
    public static String sourceUrl;
    /**
     * Shared by all instances and keeps the last scraped value, so a failed fetch returns the
     * previous result, initially empty.
     */
    static String cityName = "";
    /**
     * One object reused by every lookup on this instance; a field is overwritten only when its key
     * is found, so values from an earlier reply can remain.
     */
    IpInfo info = new IpInfo();
    IpInfoListener listener;

    static{
        sourceUrl = "http://www.cz88.net/ip/viewip778.aspx";

    }

    /**
     * Values are raw strings cut from the reply; "0" for latitude or longitude means no coordinate
     * has been found.
     */
    public static class IpInfo{
        public String country = "";
        public String city = "";
        public String latitude = "0";
        public String longitude = "0";
    }
    public interface IpInfoListener{
        public void onIpInfo(IpInfo info);
    }

    /**
     * Extracts fields from an ip-api JSON reply by plain string search instead of a JSON parser,
     * so it depends on the exact key text and on each quoted value being followed by a quote and a
     * comma.
     */
    void parseIpApiJson(String response){

        {
            // Matches "China" anywhere in the body, not only in the country field.
            boolean isChina = response.contains("China");
            if (!isChina) {
                AppPrefs.setInChina(false);
            } else {
                AppPrefs.setInChina(true);
            }
        }

        {
            // Example: for "city":"Paris", cityIndex points at the c of city, +6 lands on the
            // opening quote, the search finds the closing quote and comma, and +7 skips the
            // opening quote, giving Paris.
            int cityIndex = response.indexOf("city\":");
            int cityIndexFrom = cityIndex+6;
            int cityIndexTo = response.indexOf("\",",cityIndexFrom);
            // cityIndex itself is tested because on a miss (-1) the +6 offset still yields a
            // usable start position for the search.
            if(cityIndex >= 0 && cityIndexTo > 0){
                info.city = response.substring(cityIndex+7, cityIndexTo);
            }
        }

        {
            int countryIndex = response.indexOf("country\":");
            int countryIndexFrom = countryIndex+9;
            int countryIndexTo = response.indexOf("\",",countryIndexFrom);
            if(countryIndex >= 0 && countryIndexTo > 0){
                info.country = response.substring(countryIndex+10, countryIndexTo);
            }
        }

        {
            // The value is unquoted, so it runs to the next comma; for example "lat":48.85, gives
            // 48.85. If no comma follows, latitude keeps its previous value.
            int latitudeIndex = response.indexOf("\"lat\":") +6;
            int latitudeIndexTo = response.indexOf(",",latitudeIndex);
            if(response.indexOf("\"lat\":") >= 0 && latitudeIndexTo > 0) {
                String strLatitudeValue = response.substring(latitudeIndex, latitudeIndexTo);
                info.latitude = strLatitudeValue;
            }
        }

        {
            int longitudeIndex = response.indexOf("\"lon\":") +6;
            int longitudeIndexTo = response.indexOf(",",longitudeIndex);
            if(response.indexOf("\"lon\":") >= 0 && longitudeIndexTo > 0) {
                String valueStr = response.substring(longitudeIndex, longitudeIndexTo);
                info.longitude = valueStr;
            }
        }


        if(AppConstants.isDebugLogging){
            Log.d(AppConstants.tensCommand, "ip address : "+info.city+","+info.country+","+ info.latitude+","+info.longitude);
        }


        // Stored only when both coordinates differ from the "0" default, so a partly parsed reply
        // does not overwrite saved coordinates.
        if(!info.longitude.equals("0") && !info.latitude.equals("0")){
            AppPrefs.setLongitude(info.longitude);
            AppPrefs.setLatitude(info.latitude);
        }

        // Called on the lookup thread, not the main thread.
        listener.onIpInfo(info);

    }


    /**
     * Extracts fields from a geoplugin JSON reply in which all four values are quoted strings;
     * unlike parseIpApiJson it does not store coordinates in AppPrefs and only passes them to the
     * listener.
     */
    void parseGeoPluginJson(String response){

        {
            boolean isChina = response.contains("China");
            if (!isChina) {
                AppPrefs.setInChina(false);
                Logger.info("SetIpInfoSecoundSource: false");
            } else {
                AppPrefs.setInChina(true);
                Logger.info("SetIpInfoSecoundSource: false");
            }
        }

        {
            // 18 is the length of the search key including the value's opening quote, so cityIndex
            // lands on the first character of the value; the other keys add their own lengths (25,
            // 22, 23).
            int cityIndex = response.indexOf("\"geoplugin_city\":\"") +18;
            int cityIndexTo = response.indexOf("\",",cityIndex);
            // The key's presence is tested separately because the offset is added before it is
            // known whether the key exists.
            if(response.indexOf("\"geoplugin_city\":\"") >= 0 && cityIndexTo > 0) {
                // Values shorter than two characters, such as an empty string, are skipped and the
                // previous field value is kept.
                if(cityIndexTo - cityIndex > 1) {
                    info.city = response.substring(cityIndex, cityIndexTo);
                }
            }
        }

        {
            int countryIndex = response.indexOf("\"geoplugin_countryName\":\"") +25;
            int countryIndexTo = response.indexOf("\",",countryIndex);
            if(response.indexOf("\"geoplugin_countryName\":\"") >= 0 && countryIndexTo > 0) {
                if(countryIndexTo - countryIndex > 1) {
                    info.country = response.substring(countryIndex, countryIndexTo);
                }
            }
        }

        {
            int latitudeIndex = response.indexOf("\"geoplugin_latitude\":\"") +22;
            int latitudeIndexTo = response.indexOf("\",",latitudeIndex);
            if(response.indexOf("\"geoplugin_latitude\":\"") >= 0 && latitudeIndexTo > 0) {
                if(latitudeIndexTo - latitudeIndex > 1) {
                    info.latitude  = response.substring(latitudeIndex, latitudeIndexTo);
                }
            }
        }

        {
            int longitudeIndex = response.indexOf("\"geoplugin_longitude\":\"") +23;
            int longitudeIndexTo = response.indexOf("\",",longitudeIndex);
            if(response.indexOf("\"geoplugin_longitude\":\"") >= 0 && longitudeIndexTo > 0) {
                if(longitudeIndexTo - longitudeIndex > 1) {
                    info.longitude = response.substring(longitudeIndex, longitudeIndexTo);
                }
            }
        }

        if(AppConstants.isDebugLogging){
            Log.d(AppConstants.tensCommand, "ip address_2 : "+info.city+","+info.country+","+ info.latitude+","+info.longitude);
        }

        listener.onIpInfo(info);
    }

    /**
     * Downloads the page at sourceUrl, joins its lines with CRLF and cuts the text from 11
     * characters past the start of the IPMessage marker (its nine characters plus two more) up to
     * the next closing span tag. Replies under five characters are ignored; any exception is
     * printed and the last stored cityName is returned.
     */
    public String fetchCityName(){
        try {

            URL myURL = new URL(sourceUrl);

            BufferedReader in = new BufferedReader(new InputStreamReader(myURL.openStream()));
            StringBuffer sb = new StringBuffer("");
            try {
                String line = "";
                while ((line = in.readLine()) != null) {
                    sb.append(line + "\r\n");
                }
            } finally {
                in.close();
            }
            String strResult = sb.toString();

            if (strResult.length() >= 5) {
                String strSymbol = "IPMessage";
                int bodyidx = strResult.indexOf(strSymbol) + 11;
                int body2idx = strResult.indexOf("</span>", bodyidx);
                cityName = strResult.substring(bodyidx, body2idx);
                if(AppConstants.isDebugLogging){
                    Log.d("ip", "cityName ip= " + cityName);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cityName;
    }


    /**
     * Each call starts a new thread that waits one second, blocks on fetchCityName, then queries
     * ip-api with that text as the path. Only a 200 reply is parsed; any other status or error
     * ends without calling the listener.
     */
    public void startIpApiLookup(){
        new Thread() {
            public void run()  {
                try {
                    Thread.sleep(1000);

                    String cityName = fetchCityName();
                    if(AppConstants.isDebugLogging){
                        Log.d("ip", "cityName ip= " + cityName);
                    }

                    HttpParams httpParameters = new BasicHttpParams();
                    httpParameters.setParameter("charset", HTTP.UTF_8);

                    // Connect timeout 2000 ms, read timeout 1000 ms.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 2000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 1000);
                    HttpClient client = new DefaultHttpClient(httpParameters);
                    try {
                        HttpGet get = new HttpGet("http://ip-api.com/json/"+cityName);
                        HttpResponse response = client.execute(get);

                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                        {
                            String strIpData = EntityUtils.toString(response.getEntity());

                            if(AppConstants.isDebugLogging){
                                Log.d("ip", "strIpData_1 = "+strIpData);
                            }

                            parseIpApiJson(strIpData);
                        }
                    } finally {
                        // Runs on every outcome, so the client's connections are released even
                        // when the request or the parse throws.
                        client.getConnectionManager().shutdown();
                    }

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Primary lookup; each failure path calls startIpApiLookup, which runs on yet another thread
     * with its own one-second delay.
     */
    public void startGeoPluginLookup(){

        new Thread() {
            public void run()  {
                try {
                    Thread.sleep(1000);

                    if(AppConstants.isDebugLogging){
                        Log.d("TAG", "locateCityName_2 Thread start ");
                    }


                    HttpGet request = new HttpGet("http://www.geoplugin.net/json.gp");

                    HttpParams httpParameters = new BasicHttpParams();
                    httpParameters.setParameter("charset", HTTP.UTF_8);

                    HttpConnectionParams.setConnectionTimeout(httpParameters, 2000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 1000);
                    HttpClient client = new DefaultHttpClient(httpParameters);
                    try {



                        HttpResponse response = client.execute(request);

                        int rc = response.getStatusLine().getStatusCode();
                        if (rc == HttpStatus.SC_OK) {
                            String strIpData = EntityUtils.toString(response.getEntity());

                            if(AppConstants.isDebugLogging){
                                Log.d("ip", "strIpData_2 = "+strIpData);
                            }



                            if(AppConstants.isDebugLogging){
                                Log.d("TAG", "locateCityName_2 Thread HTTP_OK " + strIpData);
                            }

                            parseGeoPluginJson(strIpData);
                        } else {
                            // Non-200 status: fall back to the ip-api source.
                            startIpApiLookup();

                            if(AppConstants.isDebugLogging){
                                Log.d("TAG", "locateCityName_2 Thread HTTP_NOKOK: " + rc);
                            }
                        }
                    } finally {
                        client.getConnectionManager().shutdown();
                    }
                }catch (Exception e) {
                    e.printStackTrace();

                    // Any exception, including an interruption during the initial sleep or one
                    // thrown while parsing or inside the listener, also falls back to ip-api.
                    startIpApiLookup();

                    if(AppConstants.isDebugLogging){
                        Log.d("TAG", "locateCityName_2 Thread Exception " + e.toString());
                    }
                }
            }
        }.start();
    }


    /**
     * Both parsers call the listener without a null check, so it has to be set before a lookup
     * delivers a result.
     */
    public void setListener(IpInfoListener listener) {
        this.listener = listener;
    }

}
