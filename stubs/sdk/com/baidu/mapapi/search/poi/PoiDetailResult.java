// Stand-in for the Baidu POI search SDK: a place's details (never requested by the app).
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
