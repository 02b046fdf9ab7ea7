/* Stand-in for the Aliyun location library: takes the fix from the host's LocationManager and the city from its Geocoder (stubs/, not the real library). */
package com.aliyun.map.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class AliLocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Context context;
	private final LocationManager manager;
	// Registering it is what keeps the last known locations fresh; the updates themselves are not needed.
	private final LocationListener updates = location -> {
	};

	public AliLocationClient(Context context) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Registers for updates from each provider that exists and is permitted. */
	public void start() {
		for (String provider : PROVIDERS) {
			try {
				manager.requestLocationUpdates(provider, 60000L, 0f, updates, Looper.getMainLooper());
			} catch (SecurityException | IllegalArgumentException e) {
				// The provider is missing or the permission is not granted.
			}
		}
	}

	public void stop() {
		manager.removeUpdates(updates);
	}

	/** Calls listener on this thread with the newest known fix and its city, or with null when there is none. */
	public void requestOnce(IAliLocationListener listener) {
		listener.onReceive(locate());
	}

	private AliLocation locate() {
		Location newest = null;
		for (String provider : PROVIDERS) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// The provider is missing or the permission is not granted.
			}
		}
		if (newest == null) {
			return null;
		}
		double latitude = newest.getLatitude();
		double longitude = newest.getLongitude();
		List<Address> addresses;
		try {
			addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
		if (addresses == null || addresses.isEmpty()) {
			return null;
		}
		Address address = addresses.get(0);
		String city = address.getLocality() != null ? address.getLocality()
				: address.getSubAdminArea() != null ? address.getSubAdminArea() : address.getAdminArea();
		return new AliLocation(latitude, longitude, city);
	}
}
