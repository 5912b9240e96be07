// Stand-in for the Baidu location SDK: a device, not rebuilt here; one fix as LocationClient reads it.
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final String addrStr;

	BDLocation(double latitude, double longitude, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	// The stand-in device reports ground level.
	public double getAltitude() {
		return 0;
	}

	// Accuracy in metres; the set position is taken as exact.
	public float getRadius() {
		return 0f;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
