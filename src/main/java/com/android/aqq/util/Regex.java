package com.android.aqq.util;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Patterns for what a message may offer to the contacts: phone numbers and e-mail addresses.
 */
public class Regex {
	public static final Pattern PHONE_PATTERN = Patterns.PHONE;
	public static final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
}
