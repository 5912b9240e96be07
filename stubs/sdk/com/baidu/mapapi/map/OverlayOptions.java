// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): describes an overlay to add to the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay newOverlay(BaiduMap map);
}
