// Stand-in for the Baidu POI search SDK: the places a search found.
package com.baidu.mapapi.search.poi;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.search.core.PoiInfo;

public class PoiResult {

	private final List<PoiInfo> pois = new ArrayList<PoiInfo>();

	public int getTotalPoiNum() {
		return pois.size();
	}

	public List<PoiInfo> getAllPoi() {
		return pois;
	}
}
