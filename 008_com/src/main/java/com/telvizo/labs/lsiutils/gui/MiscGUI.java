package com.telvizo.labs.lsiutils.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Dialog and image helpers. A program name, when given, heads the dialog title.
 */
public class MiscGUI
{

	private static String title(String programName, String title)
	{
		return (programName == null) ? title : programName + ": " + title;
	}

	/** Returns 0 for yes, 1 for no, -1 when the dialog is closed. */
	public static final int presentYesNoDialog(String programName, String title, String message,
			Component parent, Icon icon)
	{
		return JOptionPane.showConfirmDialog(parent, message, title(programName, title),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
	}

	public static final void presentMessageDialog(String programName, String title, String message,
			Component parent)
	{
		JOptionPane.showMessageDialog(parent, message, title(programName, title),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/** True when the file doesn't exist yet, or the user agrees to overwrite it. */
	public static final boolean checkIfOverwriteOK(String what, String fileName, Component parent)
	{
		if (!new File(fileName).exists())
			return true;
		return presentYesNoDialog(null, "Overwrite " + what + '?',
				"The file '" + fileName + "' already exists. Do you want to overwrite it?", parent, null) == JOptionPane.YES_OPTION;
	}

	/**
	 * Loads the image resourceDir + name beside the given class, scaled to size when one is given.
	 * Returns null when there is no such resource.
	 */
	public static final ImageIcon loadImageIcon(String name, Dimension size, String resourceDir, Class base)
	{
		final URL url = base.getResource(resourceDir + name);
		if (url == null)
			return null;
		final ImageIcon icon = new ImageIcon(url);
		if (size == null)
			return icon;
		return new ImageIcon(icon.getImage().getScaledInstance(size.width, size.height, Image.SCALE_SMOOTH));
	}

	/**
	 * Packs the window, applies the size when given, and places it at location, or else centred on
	 * relativeTo (the screen when null).
	 */
	public static final void configureComponent(Window window, Dimension size, Point location,
			Component relativeTo)
	{
		window.pack();
		if (size != null)
			window.setSize(size);
		if (location != null)
			window.setLocation(location);
		else
			window.setLocationRelativeTo(relativeTo);
	}
}
