// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): turns screen points into positions and back, with
// the plain Web Mercator projection (256-pixel tiles) around the map's centre at its zoom level.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {

	private static final double MAX_LATITUDE = 85.05112878;

	private final MapStatus status;
	private final int width;
	private final int height;

	Projection(MapStatus status, int width, int height) {
		this.status = status;
		this.width = width;
		this.height = height;
	}

	public LatLng fromScreenLocation(Point point) {
		double size = worldSize();
		double x = worldX(status.target.longitude, size) + point.x - width / 2.0;
		double y = worldY(status.target.latitude, size) + point.y - height / 2.0;
		double longitude = x / size * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
		return new LatLng(latitude, longitude);
	}

	Point toScreenLocation(LatLng position) {
		double size = worldSize();
		double x = worldX(position.longitude, size) - worldX(status.target.longitude, size) + width / 2.0;
		double y = worldY(position.latitude, size) - worldY(status.target.latitude, size) + height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	private double worldSize() {
		return 256 * Math.pow(2, status.zoom);
	}

	private static double worldX(double longitude, double size) {
		return (longitude + 180) / 360 * size;
	}

	private static double worldY(double latitude, double size) {
		double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * size;
	}
}
