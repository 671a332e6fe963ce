/*
 * Gives the device position as a two-element string array, latitude first, then longitude. getGPS
 * asks the location manager for the best provider, reads its last known fix and also registers
 * this object for updates. onLocationChanged stores each new fix in fields that getGPS falls back
 * on when there is no last known location. stopGPS needs an earlier getGPS call, because
 * locManager is only set there.
 */
package com.cyreto.generalclasses;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * This Class will use to update User GPS Location
 */	
public class GPSLocation implements LocationListener {

	private Context ctx;
	private double latitude;
	private double longitude;
	private LocationManager locManager = null;
	private String provider;

    public GPSLocation(Context c)
    {
        ctx = c;
        latitude = 0;
        longitude = 0;
    }
    public String[] getGPS()
    {
			String[] gps = new String[2];
			// Get a reference to the LocationManager object.

			locManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			// Create a criteria object needed to retrieve the provider
			Criteria criteria = new Criteria();
			// Get the name of the best available provider
			provider = locManager.getBestProvider(criteria, false);
			// Get Current Location
			Location location = locManager.getLastKnownLocation(provider);
			// Asks for updates at most every 100 ms and 1 m; the listener stays registered until
			// stopGPS.
			locManager.requestLocationUpdates(provider, 100, 1, this);
			if (location != null) {
				
				gps[0] = String.valueOf(location.getLatitude());
				gps[1] = String.valueOf(location.getLongitude());
			} else {
				// Until an update arrives, the fallback is "0.0" for both values.
				gps[0] = String.valueOf(latitude);
				gps[1] = String.valueOf(longitude);
			}
			Log.i("latitude", gps[0]);
			Log.i("longitude", gps[1]);
			return gps;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    @Override
	public void onProviderDisabled(String provider) {
		Log.i("onProviderDisabled", "" + provider);
	}

    @Override
	public void onProviderEnabled(String provider) {
		Log.i("onProviderEnabled", "" + provider);
	}
    @Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    public void stopGPS() {
		// Needs an earlier getGPS call, which is where locManager gets its value.
		locManager.removeUpdates(this);
	}
}
