// Backend stand-in: small helpers shared by the route classes.
package com.torvilio.server;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
	/** The time format that the app reads and sends: yyyy-MM-dd HH:mm:ss. */
	public static String format(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	public static String now() {
		return format(new Date());
	}

	public static Date parse(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
		} catch (Exception e) {
			return null;
		}
	}
}
