// Stand-in for the Baidu POI search SDK: the vendor's place database can't be had and none is
// rebuilt. The places are the ones that the system property torvilio.pois names, like the device's
// position in LocationClient ("name@latitude,longitude;..."; none when unset). A nearby search
// answers its listener, on the main looper, with the places whose name holds the keyword and that
// lie within the radius.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

public class PoiSearch {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public void searchNearby(PoiNearbySearchOption option) {
		final OnGetPoiSearchResultListener target = listener;
		if (target == null) {
			return;
		}
		final PoiResult result = new PoiResult();
		for (String place : System.getProperty("torvilio.pois", "").split(";")) {
			String[] nameAndPosition = place.split("@");
			if (nameAndPosition.length == 2 && option.keyword != null && nameAndPosition[0].contains(option.keyword)) {
				String[] position = nameAndPosition[1].split(",");
				LatLng at = new LatLng(Double.parseDouble(position[0]), Double.parseDouble(position[1]));
				if (DistanceUtil.getDistance(option.location, at) <= option.radius) {
					result.getAllPoi().add(new PoiInfo());
				}
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				target.onGetPoiResult(result);
			}
		});
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
