// Stand-in for the Baidu location SDK: a device, not rebuilt here; listeners hear LocationClient's fixes.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
