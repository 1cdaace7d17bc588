package com.sylalia.mydiskbackup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylalia.mydiskbackup.IncrementalCopy;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class BackupTest extends GuiTestSupport {

	/** Where the server keeps the backup of a local file. */
	static File stored(String user, File local) {
		return new File(storage, user + "/backup" + local.getAbsolutePath());
	}

	/**
	 * Waits until the backup the progress window shows has returned, past its exit for a hidden
	 * main window, so the test's closing of the windows cannot end the test JVM.
	 */
	static void waitForTheBackup(ProgressBarJDialog progress) throws Exception {
		Field backup = ProgressBarJDialog.class.getDeclaredField("incrementalCopy");
		backup.setAccessible(true);
		waitFor("the backup to finish", ((IncrementalCopy) backup.get(progress))::isDone);
	}

	/** Presses runBackup and waits for the done dialog and the backup's end, returning the dialog's heading. */
	static String runBackup(MyDiskBackupUI ui) throws Exception {
		press(picture(ui, 462, 415), 10, 10);
		BackupDone done = window(BackupDone.class);
		String heading = find(done.getContentPane(), JLabel.class, l -> l.getText().startsWith("Backup")).get(0).getText();
		click(done, "Close Window");
		List<Window> progress = Arrays.stream(Window.getWindows()).filter(w -> w instanceof ProgressBarJDialog).toList();
		assertFalse(progress.isEmpty());
		waitFor("the progress to close", () -> progress.stream().noneMatch(Window::isShowing));
		for (Window w : progress) waitForTheBackup((ProgressBarJDialog) w);
		return heading;
	}

	static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	File a, b;

	/** A main window for alice on a folder holding a.txt and sub/b.txt, after its first backup. */
	MyDiskBackupUI firstBackup() throws Exception {
		File source = tmp.newFolder();
		a = write(new File(source, "a.txt"), "first");
		b = write(new File(source, "sub/b.txt"), "second");
		MyDiskBackupUI ui = openMainWindow("alice", source.getPath());
		assertEquals("Backup completed!", runBackup(ui));
		assertEquals("first", Files.readString(stored("alice", a).toPath()));
		assertEquals("second", Files.readString(stored("alice", b).toPath()));
		return ui;
	}

	@Test
	public void backupUploadsNewFilesAndASecondRunUploadsNothing() throws Exception {
		MyDiskBackupUI ui = firstBackup();
		FileTime old = FileTime.from(1, TimeUnit.DAYS);
		Files.setLastModifiedTime(stored("alice", a).toPath(), old);
		Files.setLastModifiedTime(stored("alice", b).toPath(), old);
		assertEquals("Backup completed!", runBackup(ui));
		assertEquals(old, Files.getLastModifiedTime(stored("alice", a).toPath()));
		assertEquals(old, Files.getLastModifiedTime(stored("alice", b).toPath()));
	}

	@Test
	public void aChangedFileIsUploadedAgainAndADeletedOneDeletedRemotely() throws Exception {
		MyDiskBackupUI ui = firstBackup();
		write(a, "changed");
		assertTrue(b.delete());
		assertEquals("Backup completed!", runBackup(ui));
		assertEquals("changed", Files.readString(stored("alice", a).toPath()));
		assertFalse(stored("alice", b).exists());
		assertTrue(stored("alice", b).getParentFile().isDirectory());
	}

	@Test
	public void aFileLyingDirectlyInTheBackupFolderDoesNotStopTheBackup() throws Exception {
		File notes = write(new File(storage, "alice/backup/notes.txt"), "kept");
		firstBackup();
		assertEquals("kept", Files.readString(notes.toPath()));
	}

	@Test
	public void runBackupAtStartBacksUpMinimisedAndExits() throws Exception {
		File source = tmp.newFolder("letters");
		File a = write(new File(source, "a.txt"), "at start");
		assertEquals(0, runProgram(home("alice", source.getPath()), "Run backup"));
		assertEquals("at start", Files.readString(stored("alice", a).toPath()));
	}

	interface Dismiss {
		void on(NotEnoughSpace warning) throws Exception;
	}

	/** Backs bob's videos up past his room and dismisses the warning as given: nothing goes up. */
	void tooLittleRoom(Dismiss dismiss) throws Exception {
		File source = tmp.newFolder("videos");
		File big = new File(source, "big.bin");
		Files.write(big.toPath(), new byte[2 * 1024 * 1024]);
		MyDiskBackupUI ui = openMainWindow("bob", source.getPath());

		press(picture(ui, 462, 415), 10, 10);
		NotEnoughSpace warning = window(NotEnoughSpace.class);
		ProgressBarJDialog progress = window(ProgressBarJDialog.class);
		// The dialog only listens once the backup waits on it, so dismiss it until the backup goes on.
		waitFor("the progress to close", () -> {
			if (progress.isShowing()) dismiss.on(warning);
			Thread.sleep(200);
			return !progress.isShowing();
		});
		assertFalse(warning.isShowing());
		waitForTheBackup(progress);
		assertFalse(stored("bob", big).exists());
		assertFalse(new File(storage, "bob/backup").exists());
	}

	@Test
	public void tooLittleRoomShowsNotEnoughSpaceAndUploadsNothing() throws Exception {
		tooLittleRoom(warning -> click(warning, "Cancel backup"));
	}

	@Test
	public void closingTheNotEnoughSpaceWindowCancelsTheBackupToo() throws Exception {
		tooLittleRoom(warning -> SwingUtilities.invokeAndWait(
				() -> warning.dispatchEvent(new WindowEvent(warning, WindowEvent.WINDOW_CLOSING))));
	}
}
