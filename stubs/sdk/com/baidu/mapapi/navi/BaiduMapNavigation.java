// Stand-in for the Baidu navigation SDK: navigation hands off to the vendor's map app, which this
// device does not have, so every request fails the way it does without that app.
package com.baidu.mapapi.navi;

import android.content.Context;

public class BaiduMapNavigation {

	public static void openBaiduMapNavi(NaviParaOption option, Context context)
			throws BaiduMapAppNotSupportNaviException {
		throw new BaiduMapAppNotSupportNaviException("no map app for navigation on this device");
	}
}
