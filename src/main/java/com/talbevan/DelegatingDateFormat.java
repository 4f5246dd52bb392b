/*
 * Adapts a SimpleDateFormat built from one pattern to the DateFormat interface by forwarding
 * formatting and both parse forms to it.
 */
package com.talbevan;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * {@link DateFormat} implementation. Delegates all calls to
 * {@link SimpleDateFormat}.
 */
public final class DelegatingDateFormat extends DateFormat {

	private final SimpleDateFormat formatter;

	public DelegatingDateFormat(String pattern) {
		formatter = new SimpleDateFormat(pattern);
	}

	@Override
	public StringBuffer format(Date date, StringBuffer buffer,
			FieldPosition position) {
		return formatter.format(date, buffer, position);
	}

	/**
	 * Declared synchronized, so calls to this one-argument parse on the same instance run one at a
	 * time; the other two methods take no lock.
	 */
	@Override
	public synchronized Date parse(String string) throws ParseException {
		return formatter.parse(string);
	}

	@Override
	public Date parse(String string, ParsePosition position) {
		return formatter.parse(string, position);
	}
}
