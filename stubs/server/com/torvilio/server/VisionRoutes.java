// Backend stand-in: QR codes, visions, encounters and direction process (see StubServer).
package com.torvilio.server;

public class VisionRoutes {

	public static void register(final StubServer s) {
	}
}
