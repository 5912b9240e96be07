package com.torvilio.util;

import java.util.regex.Pattern;

public class VerifyString {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/** A landline: optional area code (0 and 2-3 digits), 7-8 digits, optional extension. */
	private static final Pattern PHONE = Pattern.compile("^(\\(?0\\d{2,3}\\)?[- ]?)?\\d{7,8}(-\\d{1,6})?$");
	/** A mainland mobile number: 11 digits starting with 1, with an optional +86/86 prefix. */
	private static final Pattern MOBILE = Pattern.compile("^(\\+?86)?1\\d{10}$");

	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str.trim()).matches();
	}

	public static boolean isPhoneNumberValid(String str) {
		return str != null && PHONE.matcher(str.trim()).matches();
	}

	public static boolean isMobileNumberValid(String str) {
		return str != null && MOBILE.matcher(str.trim()).matches();
	}

	/** True when every code point of the text is an emoji or an emoji joiner or modifier. */
	public static boolean isAllEmoji(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length();) {
			int cp = str.codePointAt(i);
			i += Character.charCount(cp);
			boolean emoji = (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF)
					|| (cp >= 0x2190 && cp <= 0x21FF) || (cp >= 0x2300 && cp <= 0x23FF) || (cp >= 0x25A0 && cp <= 0x25FF)
					|| (cp >= 0x2B00 && cp <= 0x2BFF) || (cp >= 0xE0020 && cp <= 0xE007F) || cp == 0x200D
					|| cp == 0x20E3 || cp == 0xFE0F || cp == 0x00A9 || cp == 0x00AE || cp == 0x2122
					|| cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299;
			if (!emoji) {
				return false;
			}
		}
		return true;
	}
}
