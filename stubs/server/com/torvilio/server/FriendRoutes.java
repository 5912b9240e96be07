// Backend stand-in: user pages, friends, groups, tags, photos and albums (see StubServer).
package com.torvilio.server;

public class FriendRoutes {

	public static void register(final StubServer s) {
	}
}
