// Stand-in for the Baidu POI search SDK: one place found; no POI data source exists here, so none is made.
package com.baidu.mapapi.search.core;

public class PoiInfo {
}
