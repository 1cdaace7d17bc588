/*
 * Shows a single-selection JFileChooser as an open, save or custom dialog. It returns the chosen
 * file, or null when the user cancels or declines to overwrite.
 */
package com.telvizo.labs.enviz.utils;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.cytoscape.util.swing.FileChooserFilter;

public class FileChooserDialog
{

	public static final File showFileDialog(
			final Component parent, final String title, final FileDialogMode mode,
			final FileChooserFilter[] filters, final String startPath, final String okButtonText,
			final boolean confirmOverwrite)
	{

		// A null startPath starts the chooser in the app directory.
		File startDir = null;
		if (startPath == null)
			startDir = new File( FileUtils.getVersionedAppDir());
		else
			startDir = new File( startPath);

		final JFileChooser chooser = new JFileChooser( startDir);
		if (okButtonText != null)
			chooser.setApproveButtonText( okButtonText);
		chooser.setMultiSelectionEnabled( false);
		chooser.setDialogTitle( title);
		// Each filter is added and then made current, so the last one in the array ends up
		// preselected.
		for (final FileChooserFilter filter : filters)
		{
			System.err.println( "adding filer: " + filter.getExtensions().toString());
			chooser.addChoosableFileFilter( filter);
			chooser.setFileFilter( filter);
		}

		File chosen = null;
		if (mode == FileDialogMode.LOAD)
		{
			final int returnVal = chooser.showOpenDialog( parent);
			if ((returnVal == JFileChooser.APPROVE_OPTION))
			{
				if (chooser.getSelectedFile() != null)
					chosen = chooser.getSelectedFile();
			}
		}
		else if (mode == FileDialogMode.SAVE)
		{
			final int returnVal = chooser.showSaveDialog( parent);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				if (chooser.getSelectedFile() != null)
					chosen = chooser.getSelectedFile();

				// Only an explicit No aborts the save. Choosing Yes, or closing the confirmation,
				// keeps the file.
				if (confirmOverwrite && chosen.exists())
				{

					final int confirm = JOptionPane.showConfirmDialog(
							parent, "The file '" + chosen.getName() + "' already exists, are you sure you want to overwrite it?",
							"File exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (confirm == JOptionPane.NO_OPTION)
						return null;
				} 
			} 
		} 
		else
		{
			// For CUSTOM, okButtonText labels the approve button.
			final int returnVal = chooser.showDialog( parent, okButtonText);
			if ((returnVal == JFileChooser.APPROVE_OPTION))
			{
				if ((chooser.getSelectedFile() != null))
					chosen = chooser.getSelectedFile();
			}
		}

		return chosen;
	} 
}
