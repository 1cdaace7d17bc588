/*
 * Drives the settings window as a user would, using the server and window helpers of
 * GuiTestSupport. The tests cover starting with folders, adding and removing folders, the info
 * view, changing the account, closing and the About box. After a change, a freshly opened window
 * reads the saved workspace file, so each check proves the change reached disk and not only the
 * window in use.
 */
package com.sylalia.mydiskbackup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MyDiskBackupUITest extends GuiTestSupport {

	/**
	 * The SourceRow at y 199 is the one that adds folders, so every other row stands for a listed
	 * folder.
	 */
	static List<SourceRow> removableRows(MyDiskBackupUI ui) {
		return find(ui.getContentPane(), SourceRow.class, r -> r.getY() != 199);
	}

	/**
	 * A new window that reads the workspace file again, without init, so its workspace shows what
	 * was saved.
	 */
	static MyDiskBackupUI reopen() {
		MyDiskBackupUI again = new MyDiskBackupUI();
		again.openWorkspace();
		return again;
	}

	@Test
	public void startWithFoldersAsksFirstAndSettingsOpensTheListedFolders() throws Exception {
		home("alice", "/folder/one", "/folder/two");
		// main runs on its own thread so the test thread stays free to click the StartUp window
		// that main shows.
		Thread start = new Thread(() -> MyDiskBackupUI.main(new String[0]));
		start.start();
		click(window(StartUp.class), "Settings");
		MyDiskBackupUI ui = window(MyDiskBackupUI.class);
		// Waits at most 20 seconds for main to return; the assertions run either way.
		start.join(20000);
		assertEquals("myDiskBackup", ui.getTitle());
		assertEquals(2, removableRows(ui).size());
	}

	@Test
	public void plusAddsTheChosenFolderAndMinusRemovesIt() throws Exception {
		MyDiskBackupUI ui = openMainWindow(null);
		File folder = tmp.newFolder("photos");
		SourceRow plusRow = find(ui.getContentPane(), SourceRow.class, r -> r.getY() == 199).get(0);

		// A press at x 580 of the adding row opens a folder chooser in a dialog; the same spot on
		// a folder row removes that folder further down.
		press(plusRow, 580, 10);
		JFileChooser chooser = find(window(javax.swing.JDialog.class), JFileChooser.class, c -> true).get(0);
		SwingUtilities.invokeAndWait(() -> chooser.setSelectedFile(folder));
		// The chooser shows before the program waits on it and an approval in between is lost, so approve until the row comes.
		waitFor("the new row", () -> {
			SwingUtilities.invokeAndWait(chooser::approveSelection);
			return removableRows(ui).size() == 1;
		});
		// The chosen folder's path must be the first saved source.
		assertEquals(folder.getPath(), reopen().workspace.fromURLs.get(0));

		press(removableRows(ui).get(0), 580, 10);
		waitFor("the row to go", () -> removableRows(ui).isEmpty());
		assertTrue(reopen().workspace.fromURLs.isEmpty());
	}

	@Test
	public void infoReplacesTheListAndBackRestoresIt() throws Exception {
		MyDiskBackupUI ui = openMainWindow(null, "/folder/one");
		// Kept so the test can check that this exact picture is taken off the content pane by info
		// and put back by back.
		Picture runBackup = picture(ui, 462, 415);

		// The picture at 262,415 is info; once pressed, the back picture appears at 365,450.
		press(picture(ui, 262, 415), 10, 10);
		waitFor("the info text", () -> !find(ui.getContentPane(), InfoText.class, t -> true).isEmpty());
		waitFor("the back picture", () -> !find(ui.getContentPane(), Picture.class, p -> p.getX() == 365 && p.getY() == 450).isEmpty());
		assertFalse(ui.getContentPane().isAncestorOf(runBackup));
		assertTrue(removableRows(ui).isEmpty());

		press(picture(ui, 365, 450), 10, 10);
		waitFor("the list", () -> removableRows(ui).size() == 1);
		assertTrue(find(ui.getContentPane(), InfoText.class, t -> true).isEmpty());
		assertTrue(ui.getContentPane().isAncestorOf(runBackup));
	}

	@Test
	public void changeAccountRefusesAWrongPasswordAndStoresARightOne() throws Exception {
		MyDiskBackupUI ui = openMainWindow(null);
		click(ui.getJMenuBar(), "Change myDisk account");
		GetUserAndPass dialog = window(GetUserAndPass.class);
		// JPasswordField is itself a JTextField, so it is filtered out to leave the user name
		// field.
		JTextField user = find(dialog.getContentPane(), JTextField.class, f -> !(f instanceof JPasswordField)).get(0);
		JPasswordField password = find(dialog.getContentPane(), JPasswordField.class, f -> true).get(0);

		SwingUtilities.invokeAndWait(() -> {
			user.setText("alice");
			password.setText("wrong");
		});
		click(dialog, "Finish");
		// The refusal is recognised by the start of its label text.
		waitFor("the refusal", () -> !find(dialog.getContentPane(), JLabel.class,
				l -> l.getText().startsWith("Unnable to connect")).isEmpty());
		// The second Finish is pressed only once the button is enabled again.
		waitFor("Finish to be enabled again", () -> !find(dialog, javax.swing.JButton.class, b -> "Finish".equals(b.getText()) && b.isEnabled()).isEmpty());
		assertTrue(dialog.isShowing());
		// A refused login leaves the window's workspace without a user name.
		assertNull(ui.workspace.username);

		SwingUtilities.invokeAndWait(() -> password.setText("secret"));
		click(dialog, "Finish");
		waitFor("the dialog to close", () -> !dialog.isShowing());
		// Both values are read back from the saved file through a fresh window.
		assertEquals("alice", reopen().workspace.username);
		assertEquals("secret", reopen().workspace.password);
	}

	@Test
	public void closeSavesTheWorkspaceAndExits() throws Exception {
		File home = tmp.newFolder();
		// Runs main in a separate JVM whose home folder is empty, so no workspace exists yet, and
		// presses Close. Exit code 0 and a newly written workspace file are expected.
		assertEquals(0, runProgram(home, "Close"));
		assertTrue(new File(home, ".myDiskBackup.bin").isFile());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		MyDiskBackupUI ui = openMainWindow(null);
		click(ui.getJMenuBar(), "About MyDiskBackup");
		About about = window(About.class);
		// Exactly one label must carry this version text.
		assertEquals(1, find(about.getContentPane(), JLabel.class, l -> "Version 1.3".equals(l.getText())).size());
	}
}
