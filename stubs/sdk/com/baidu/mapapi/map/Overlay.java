// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): something added to the map.
package com.baidu.mapapi.map;

public class Overlay {
}
