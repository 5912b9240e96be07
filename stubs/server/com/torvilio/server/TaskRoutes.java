// Backend stand-in: tasks, sub-tasks, running and alerts (see StubServer).
package com.torvilio.server;

public class TaskRoutes {

	public static void register(final StubServer s) {
	}
}
