package com.torvilio;

public final class BuildConfig {
		/**
		 * 是否是调试状态
		 */
		public static final boolean DEBUG = true;
}
