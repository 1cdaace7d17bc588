package com.sylalia.mydiskbackup.ui;

import java.awt.Window;

/** Starts the program as its users do and presses the button or menu item named by args[0]. */
public class PressingStart {

	public static void main(String[] args) throws Exception {
		Thread presser = new Thread(() -> {
			try {
				GuiTestSupport.waitFor(args[0], () -> {
					for (Window w : Window.getWindows()) {
						if (w.isShowing() && !GuiTestSupport.find(w, javax.swing.AbstractButton.class, b -> args[0].equals(b.getText())).isEmpty()) {
							GuiTestSupport.click(w, args[0]);
							return true;
						}
					}
					return false;
				});
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(3);
			}
		});
		presser.setDaemon(true);
		presser.start();
		MyDiskBackupUI.main(new String[0]);
	}
}
