// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): which gestures the map answers.
package com.baidu.mapapi.map;

public class UiSettings {

	boolean zoomGesturesEnabled = true;

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}
}
