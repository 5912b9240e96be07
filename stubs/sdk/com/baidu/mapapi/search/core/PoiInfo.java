// Stand-in for the Baidu POI search SDK: one place found (the app reads none of its details).
package com.baidu.mapapi.search.core;

public class PoiInfo {
}
