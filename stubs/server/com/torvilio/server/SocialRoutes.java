// Backend stand-in: posts, comments, replies, messages and echoes (see StubServer).
package com.torvilio.server;

public class SocialRoutes {

	public static void register(final StubServer s) {
	}
}
