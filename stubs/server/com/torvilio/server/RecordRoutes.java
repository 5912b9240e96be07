// Backend stand-in: task and track records, time power, lighten data and ways (see StubServer).
package com.torvilio.server;

public class RecordRoutes {

	public static void register(final StubServer s) {
	}
}
