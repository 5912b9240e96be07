/*
 * Declares three public instance methods whose bodies are all empty.
 */
package com.torvilio.util;

public class WeiboListener {

	public void onResult() {
	}

	public void onException(Exception e) {
	}

	public void init(boolean istrue) {
	}
}
