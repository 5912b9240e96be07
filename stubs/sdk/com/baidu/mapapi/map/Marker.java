// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): a marker on the map; the MapView draws its icon and hands taps on it to the map's listener.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

	private final BaiduMap map;
	final LatLng position;
	BitmapDescriptor icon;
	int zIndex;
	private String title;

	Marker(BaiduMap map, LatLng position, BitmapDescriptor icon, int zIndex) {
		this.map = map;
		this.position = position;
		this.icon = icon;
		this.zIndex = zIndex;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		map.redraw();
	}

	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
		map.redraw();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
