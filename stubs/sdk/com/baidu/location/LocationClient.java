// Stand-in for the Baidu location SDK: a device, not rebuilt here. The position is the one that the
// system properties torvilio.latitude and torvilio.longitude name (39.9 / 116.4 when unset), with the
// address torvilio.address; a latitude or longitude that is not a number means the device has no fix.
// Listeners hear the fix on the main looper after start(), and again every scan span while started.
package com.baidu.location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private volatile LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = getLastKnownLocation();
			if (location != null) {
				for (BDLocationListener listener : listeners) {
					listener.onReceiveLocation(location);
				}
			}
			int span = option.scanSpan;
			if (started && span >= 1000) {
				handler.postDelayed(this, span);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(locate);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(locate);
	}

	public BDLocation getLastKnownLocation() {
		try {
			double latitude = Double.parseDouble(System.getProperty("torvilio.latitude", "39.9"));
			double longitude = Double.parseDouble(System.getProperty("torvilio.longitude", "116.4"));
			return new BDLocation(latitude, longitude, System.getProperty("torvilio.address", "Test address"));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
