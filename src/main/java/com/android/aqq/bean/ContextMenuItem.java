package com.android.aqq.bean;

/**
 * An entry of a message's long-press menu: the text shown, the value found in the message, and
 * the contacts extra it goes into (phone or email).
 */
public class ContextMenuItem {
	private String name;
	private String value;
	private String action;

	public ContextMenuItem(String name, String value, String action) {
		this.name = name;
		this.value = value;
		this.action = action;
	}

	public String getName() { return name; }
	public String getValue() { return value; }
	public String getAction() { return action; }
}
