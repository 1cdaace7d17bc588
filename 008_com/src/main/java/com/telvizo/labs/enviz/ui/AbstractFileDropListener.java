/*
 * Lets a button take a single file path for one FileType by drag and drop, and leaves what to do
 * with the path to the subclass's drop. While the pointer moves over the button, dragOver on Mac
 * accepts on data flavor alone. On other systems it reads the path from the transferable and
 * checks its suffix and, when acceptDrop is set, that the file is readable. On drop,
 * getDroppedPath accepts the drop and then takes a path from a file list or plain text; on Mac the
 * suffix and readability checks happen only at that point, and each failure shows a dialog.
 * Subclasses call getDroppedPath and then complete the drop themselves.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.lsiutils.MiscUtils;
import com.telvizo.labs.lsiutils.gui.MiscGUI;
import com.telvizo.labs.enviz.utils.MessageDialogs;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

abstract class AbstractFileDropListener implements DropTargetListener {
	
	/**
	 * File type whose registered suffixes a path must end with, as checked by
	 * FileSuffixRegistry.DEFAULT.
	 */
	private FileType fileType;
	/**
	 * Flavor for a plain String; a dragged or dropped text value is treated as a file path.
	 */
	private DataFlavor textFlavor;
	/**
	 * When true, acceptDrag also requires the file to be readable; when false, any path with a
	 * valid suffix passes.
	 */
	private boolean acceptDrop;
	
	protected AbstractFileDropListener(
			FileType fileType, boolean acceptDrop) {
		this.fileType = fileType;
		this.acceptDrop = acceptDrop;
		// create it now so it doesn't need to be created repeatedly
		try {
			textFlavor = new DataFlavor("text/plain;class=java.lang.String");
		} catch (ClassNotFoundException e) {
			// The flavor names java.lang.String, which the runtime always provides, so reaching
			// this branch is reported as an illegal state rather than a user error.
			MiscUtils.throwIllegalStateException(
					"Unexpected ClassNotFoundException, " + e.getMessage());
		}
	}
	
	/**
	 * Accepts every drag on entry; the suffix and readability filtering is done in dragOver, which
	 * runs again and again while the pointer stays over the target.
	 */
	@Override
	public final void dragEnter(DropTargetDragEvent e) {
		e.acceptDrag(DnDConstants.ACTION_COPY);
	}
	
	@Override
	public final void dragExit(DropTargetEvent e) {
	}
	
	@Override
	public final void dropActionChanged(DropTargetDragEvent e) {
	}
	
	@Override
	public final void dragOver(DropTargetDragEvent e) {
		// On Mac only the flavor is looked at while dragging; the path checks and their dialogs
		// come later in getFileListPath and getTextPath.
		if (isMac) {
			acceptDrop(e);
		} else {
			checkDragPath(e);
		}
	}
	
	/**
	 * Rejects when no path can be read, when the suffix is not registered for fileType, or when
	 * acceptDrag fails; an IOException while reading the transfer data is logged to stderr and
	 * also rejects.
	 */
	private void checkDragPath(DropTargetDragEvent e) {
		try {
			String dragPath = getDragPath(e);
			if (dragPath == null) {
				e.rejectDrag();
				return;
			}
			
			if (!FileSuffixRegistry.DEFAULT.hasValidSuffix(dragPath, fileType)) {
				e.rejectDrag();
				return;
			}
			
			if (acceptDrag(dragPath)) {
				e.acceptDrag(DnDConstants.ACTION_COPY);
			} else {
				e.rejectDrag();
			}
		} catch (IOException ex) {
			System.err.println("dragOver(): Got an unexpected IOException: " + ex.getMessage());
			e.rejectDrag();
		}
	}
	
	/**
	 * With acceptDrop true, a path to a file this process cannot read gives false; with acceptDrop
	 * false the answer is true without touching the file system.
	 */
	private boolean acceptDrag(String dragPath) {
		if (acceptDrop) {
			return new File(dragPath).canRead();
		} else {
			return true;
		}
	}
	
	// on Mac, accept by data flavor only, without checking the file
	private void acceptDrop(DropTargetDragEvent e) {
		Transferable tr = e.getTransferable();
		if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
				tr.isDataFlavorSupported(textFlavor)) {
			e.acceptDrag(DnDConstants.ACTION_COPY);
		} else {
			e.rejectDrag();
		}
	}
	
	/**
	 * Prefers the file-list flavor and returns the absolute path of its first entry, warning on
	 * stderr when more than one file is carried; a null list falls through to the plain-text
	 * flavor, whose value is returned as given, not made absolute. Gives null when neither flavor
	 * yields data or the flavor proves unsupported; an IOException from getTransferData goes up to
	 * checkDragPath.
	 */
	protected final String getDragPath(DropTargetDragEvent e) throws IOException {
		Transferable tr = e.getTransferable();
		try {
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				@SuppressWarnings("unchecked")
				List<File> fileList = (List<File>)tr.getTransferData(
						DataFlavor.javaFileListFlavor);
				if (fileList != null) {
					if (fileList.size() != 1) {
						System.err.println("Warning: only taking first file transferred!");
					}
					return fileList.get(0).getAbsolutePath();
				}
			}
			if (tr.isDataFlavorSupported(textFlavor)) {
				String text = (String)tr.getTransferData(textFlavor);
				if (text != null) {
					System.err.println("text/plain " + text);
					return text;
				}
			}
		} catch (UnsupportedFlavorException ex) {
			return null;
		}
		System.err.println("Found no acceptable drag data flavors.");
		return null;
	}
	
	@Override
	public abstract void drop(DropTargetDropEvent e);
	
	/**
	 * The file list takes priority over text, and with neither flavor the result is null.
	 */
	protected final String getDroppedPath(DropTargetDropEvent e) {
		// The drop must be accepted before getTransferData can read it. A null result after this
		// leaves the drop accepted; the caller completes it as failed.
		e.acceptDrop(DnDConstants.ACTION_COPY);
		Transferable tr = e.getTransferable();
		if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			return getFileListPath(tr, e.getDropTargetContext().getComponent());
		}
		if (tr.isDataFlavorSupported(textFlavor)) {
			return getTextPath(tr, e.getDropTargetContext().getComponent());
		}
		return null;
	}
	
	/**
	 * Uses only the first file and gives null for a null or empty list. Off Mac the absolute path
	 * is returned as is, because checkDragPath already filtered the drag there. On Mac the suffix
	 * and readability checks run here, with a dialog placed over component c for each failure.
	 * Transfer errors are logged and give null.
	 */
	private String getFileListPath(Transferable tr, Component c) {
		try {
			@SuppressWarnings("unchecked")
			List<File> fileList = (List<File>)tr.getTransferData(
					DataFlavor.javaFileListFlavor);
			if ((fileList == null) || (fileList.size() <= 0)) {
				return null;
			}
			File file = fileList.get(0);
			if (fileList.size() != 1) {
				System.err.println("Warning: only taking first file transferred!");
			}
			String path = file.getAbsolutePath();
			if (!isMac) {
				return path;
			}

			if (!FileSuffixRegistry.DEFAULT.hasValidSuffix(path, fileType)) {
				List<String> validSuffixes = FileSuffixRegistry.DEFAULT.getSuffixes(fileType);
				MiscGUI.presentMessageDialog(null,
						"Invalid File", 
						"Incorrect file suffix. File must end with a '.' " +
						"suffix of: " + MessageDialogs.joinQuoted(validSuffixes,
						null, '\'', "or") + '.', 
						c);
				return null;
			}

			if (acceptDrag(path)) {
				return path;
			} else {
				MiscGUI.presentMessageDialog(null,
						"Invalid File", 
						"File '" + path + "' must be readable.", 
						c);
			}
		} catch (IOException ex) {
			System.err.println("drop(): Got an unexpected IOException: " + ex.getMessage());
		} catch (UnsupportedFlavorException ex) {
			System.err.println("drop(): Got an unexpected exception: " + ex.getMessage());
		}
		return null;
	}
	
	/**
	 * Makes the same checks as getFileListPath, but first resolves the text to an absolute path,
	 * so a relative value such as data.txt resolves against the process's current working
	 * directory.
	 */
	private String getTextPath(Transferable tr, Component c) {
		try {
			String path = (String)tr.getTransferData(textFlavor);
			if (path == null) {
				return null;
			}
			path = new File(path).getAbsolutePath();
			if (!isMac) {
				return path;
			}
			if (!FileSuffixRegistry.DEFAULT.hasValidSuffix(path, fileType)) {
				List<String> validSuffixes = FileSuffixRegistry.DEFAULT.getSuffixes(fileType);
				MiscGUI.presentMessageDialog(null,
						"Invalid File", 
						"Incorrect file path. Legal file paths must end with a '.' " +
						"suffix of: " + MessageDialogs.joinQuoted(validSuffixes, null, '\'', "or") + '.', 
						c);
				return null;
			}
			if (acceptDrag(path)) {
				return path;
			} else {
				MiscGUI.presentMessageDialog(null,
						"Invalid File", 
						"File '" + path + "' must be readable.", 
						c);
			}
		} catch (IOException ex) {
			System.err.println("drop(): Got an unexpected IOException: " + ex.getMessage());
		} catch (UnsupportedFlavorException ex) {
			System.err.println("drop(): Got an unexpected exception: " + ex.getMessage());
		}
		return null;
	}
	
	/**
	 * Computed once when the class loads; any os.name starting with "Mac" counts, and a missing
	 * property counts as not Mac.
	 */
	private static final boolean isMac = isMac();
	
	private static boolean isMac() {
		String os = System.getProperty("os.name");
		return (os != null) && os.startsWith("Mac");
	}
	
}
