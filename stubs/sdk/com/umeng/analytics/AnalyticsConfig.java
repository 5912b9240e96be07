// Stand-in for the Umeng analytics SDK's settings: nothing is reported, so the call does nothing.
package com.umeng.analytics;

public class AnalyticsConfig {

	public static void enableEncrypt(boolean enable) {
	}
}
