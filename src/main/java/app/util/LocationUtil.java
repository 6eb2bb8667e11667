/*
 * Reports whether location is switched on: true when either the network provider or the GPS
 * provider is enabled in LocationManager.
 */
package app.util;

import android.content.Context;
import android.location.LocationManager;

public abstract class LocationUtil {
	 public final static boolean isLocationEnabled(Context context) {
		
		 	final LocationManager locationManager= (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		 	boolean netWorkProvider=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		 	boolean GPSProvider=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);		 	
		 	return (netWorkProvider==true||GPSProvider==true);
	}
	
}
