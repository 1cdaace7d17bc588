package com.telvizo.labs.lsiutils;

import java.util.ArrayList;
import java.util.List;

/**
 * Small string helpers.
 */
public class StringUtil
{

	public static final boolean hasChars(String s)
	{
		return (s != null) && (s.length() > 0);
	}

	/** Two nulls are equal; a null and a string are not. */
	public static final boolean stringEqual(String a, String b, boolean caseSensitive)
	{
		if ((a == null) || (b == null))
			return a == b;
		return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
	}

	/** Replaces every occurrence of from, e.g. ("a\\b", "\\", "/") gives "a/b". */
	public static final String replaceString(String s, String from, String to)
	{
		return (s == null) ? null : s.replace(from, to);
	}

	/** The text after the last delimiter, or null if there is none: ("a.tab.gz", '.') gives "gz". */
	public static final String getSuffix(String s, char delimiter)
	{
		final int at = (s == null) ? -1 : s.lastIndexOf(delimiter);
		return (at < 0) ? null : s.substring(at + 1);
	}

	/** A modifiable list of the fields between delimiters; empty fields are kept. */
	public static final List splitIntoList(String s, char delimiter)
	{
		final List fields = new ArrayList();
		int start = 0;
		for (int at = s.indexOf(delimiter); at >= 0; at = s.indexOf(delimiter, start))
		{
			fields.add(s.substring(start, at));
			start = at + 1;
		}
		fields.add(s.substring(start));
		return fields;
	}

	/** The items joined by the delimiter; a null or empty list gives empty. */
	public static final String joinListToString(List items, char delimiter, String empty)
	{
		if ((items == null) || items.isEmpty())
			return empty;
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				builder.append(delimiter);
			builder.append(items.get(i));
		}
		return builder.toString();
	}
}
