/*
 * Combines string helpers with Swing message helpers. The show methods hand a task to
 * SwingUtilities.invokeLater, so they return at once and the dialog is built on the event dispatch
 * thread. showInfo and showError use the Cytoscape main frame as the parent. The string helpers
 * are independent of one another.
 */
package com.telvizo.labs.enviz.utils;

import com.telvizo.labs.enviz.ENViz;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

public class MessageDialogs
{

	/**
	 * Strips directories and then only the last extension: /x/report.tar.gz gives report.tar, and
	 * .hidden gives an empty string.
	 */
	public static final String getFileBaseName( final String fileNameWithExtension)
	{

		final String fileNameNoDirs = new File(fileNameWithExtension).getName();
		final int splitPoint = fileNameNoDirs.lastIndexOf('.');
		if (splitPoint < 0)
			return fileNameNoDirs;
		else
			return fileNameNoDirs.substring( 0, splitPoint);
	}

	public static final String getEnvizClassName()
	{
		return ENViz.class.getName();
	}

	/**
	 * maxLen must exceed the ellipsis length. A space at the cut point is dropped before "..." is
	 * added, so the result can be up to three characters longer than maxLen: "hello world" with 6
	 * gives "hello...", and with 7 gives "hello w...".
	 */
	public static final String truncateWithEllipsis( final String str, final int maxLen)
	{

		if (maxLen <= ELLIPSES.length())
			throw new IllegalArgumentException( "maxLength was <= ellipses length!");
		else if (str.length() <= maxLen)
			return str;
		else
		{
			final String s;
			if (' ' == str.charAt( maxLen-1))
				s = str.substring( 0, maxLen-1);
			else
				s = str.substring( 0, maxLen);
			return s + ELLIPSES;
		}
	}

	/**
	 * Lists the frames only, not the exception message, with a separator after every frame
	 * including the last; <BR> suits HTML labels.
	 */
	public static final String stackTraceToString( final Exception e, final boolean useBreakTags)
	{

		final StackTraceElement[] stackElements = e.getStackTrace();

		final StringBuilder builder = new StringBuilder();
		for (final StackTraceElement el : stackElements)
		{
			builder.append( el.toString());
			if (useBreakTags)
				builder.append( "<BR>");
			else
				builder.append( '\n');
		}

		return builder.toString();
	}

	public static final void showInfo( final String infoText)
	{

		showInfoIn( org.cytoscape.utils.CyUtils.getMainFrame(), infoText);
	}

	public static final void showInfoIn( final Component dialogParent, final String infoText)
	{

		SwingUtilities.invokeLater( new InfoMessageTask( dialogParent, infoText));
	} 

	public static final void showError( final String errorText)
	{

		showErrorIn( org.cytoscape.utils.CyUtils.getMainFrame(), errorText);
	}

	public static final void showErrorIn( final Component dialogParent, final String errorText)
	{

		SwingUtilities.invokeLater( new NonModalMessageTask( errorText, dialogParent));
	} 

	public static final void showStatus( final String errorText)
	{

		SwingUtilities.invokeLater( new ErrorMessageTask( errorText));
	} 

	public static final void discard( final String errorText) {
	}

	// Returns the field with index fieldNum, or null when the string has fewer fields.
	public static final String getFieldAt( final String s, final char delim, int fieldNum)
	{

		// Fields are zero-based: "a,b,c" with ',' and 1 gives "b", 2 gives "c", and 3 gives null.
		// A negative fieldNum runs through to the last field.
		int startAt = 0;
		int delimPos = 0;
		while (true)
		{
			delimPos = s.indexOf( delim, startAt);
			if (delimPos < 0)
			{
				if (fieldNum <= 0)
					return s.substring( startAt);
				else
					return null;
			} 

			if (0 == fieldNum)
				return s.substring( startAt, delimPos);

			startAt = delimPos+1;
			--fieldNum;
		} 
	} 

	/**
	 * Separates items with ", " and puts lastConjunction before the final item; for example, [a,
	 * b, c] with quote ' and "and" gives 'a', 'b', and 'c'. Two items also get the comma. Null or
	 * empty input returns the empty argument as given.
	 */
	public static final String joinQuoted(
			final List<String> items, final String empty, final Character qChar, final String lastConjunction)
	{

		if ((items == null) || items.isEmpty())
			return empty;

		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < items.size(); i++)
		{
			if (qChar != null)
				builder.append( qChar);
			builder.append( items.get(i));
			if (qChar != null)
				builder.append( qChar);

			if ((i+2) < items.size())
				builder.append( ", ");
			else if ((i+1) < items.size())
			{
				builder.append( ", ");
				builder.append( lastConjunction);
				builder.append( ' ');
			}
		}

		return builder.toString();
	}

	public static final String ELLIPSES = "...";
}
