/*
 * Subscribes itself to the providers enabled at construction and writes each fix to shared
 * preferences; terminate unsubscribes. No fix is held in memory, so the latest fix from any
 * provider wins and outlasts the task.
 */
package kr.re.etri.dtsc.moaa.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Listens to the LocationManager's enabled providers and keeps the latest fix, as text, in the
 * "moaa_preferences" keys that MoaaDao reads into each new row.
 */
public class MoaaLocationTask implements LocationListener {
	private final LocationManager locationManager;
	private final Context context;
	
	@SuppressLint("MissingPermission")
	public MoaaLocationTask(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Zero time and zero distance ask for every update. Updates arrive on the main looper,
		// which is why the location test idles that looper. A provider enabled later is not
		// subscribed.
		for (String provider : locationManager.getProviders(true))
			locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
	}
	
	public void terminate() {
		locationManager.removeUpdates(this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// apply writes to disk later, but reads of these preferences see the new values at once.
		context.getSharedPreferences("moaa_preferences", Context.MODE_PRIVATE).edit()
				.putString("moaa_latitude", Double.toString(location.getLatitude()))
				.putString("moaa_longitude", Double.toString(location.getLongitude()))
				.apply();
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	@Override
	public void onProviderEnabled(String provider) {}
	
	@Override
	public void onProviderDisabled(String provider) {}
}
