// Backend stand-in: other users' tasks, listening references and proposals (see StubServer).
package com.torvilio.server;

public class ReferenceRoutes {

	public static void register(final StubServer s) {
	}
}
