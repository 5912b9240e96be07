// Stand-in for the Baidu POI search SDK: the vendor's place database can't be had and none is
// rebuilt, so every search answers its listener, on the main looper, with a result holding no places.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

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
		handler.post(new Runnable() {
			@Override
			public void run() {
				target.onGetPoiResult(new PoiResult());
			}
		});
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
