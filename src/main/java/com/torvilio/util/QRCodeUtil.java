package com.torvilio.util;

/**
 * A public class with no fields or methods.
 */
public class QRCodeUtil {

	
}
