/*
 * Builds a fixed-size window with two lines of text and three buttons, places them by absolute
 * coordinates and shows it from the constructor. Button presses and the window's close button
 * arrive on the event thread and go through respond. respond stores the choice under monitor and
 * wakes the thread parked in waitForResponse, which then disposes the window and returns that
 * choice.
 */
package com.sylalia.mydiskbackup.ui;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Window shown at start when folders are already chosen; waitForResponse blocks until the user
 * picks SETTINGS (0), RUN_BACKUP (1) or QUIT (2). Closing the window counts as QUIT.
 */
public class StartUp extends JFrame implements ActionListener{

	static final long serialVersionUID = 112358L;

	public static final int SETTINGS = 0, RUN_BACKUP = 1, QUIT = 2;

	private JLabel label1, label2;
	private JButton settings, runBackup, quit;

	/**
	 * windowWidth is 4*10+3*140+6 = 466 and windowHeight is 5*10+4*20+30 = 160. The buttons share
	 * y = 4*10+3*20 = 100 and start at x 10, 160 and 310.
	 */
	private int distance = 10, width = 140, height = 20, windowWidth = distance*4+width*3+6, windowHeight = 5*distance+4*height+30;

	private Object monitor = new Object();
	/**
	 * -1 means no choice yet. All three constants are non-negative, so any choice ends the wait
	 * loop.
	 */
	private int response = -1;

	public StartUp(){
		Container c = getContentPane();
		// With a null layout, the setBounds calls below alone decide where each component goes.
		c.setLayout(null);

		setSize(windowWidth, windowHeight);
		setIconImage(new ImageIcon(getClass().getResource("/media/icon.PNG")).getImage());
		setTitle("myDiskBackup");
		setLocationRelativeTo(null);
		setResizable(false);

		Font labelFont = new Font("helvetica", Font.PLAIN, 14);

		label1 = new JLabel("Your folders are ready to be copied to myDisk.");			label1.setFont(labelFont);
		label2 = new JLabel("Run the backup now or change the settings.");				label2.setFont(labelFont);
		settings = new JButton("Settings");
		runBackup = new JButton("Run backup");
		quit = new JButton("Quit");

		c.add(label1);					label1.setBounds(distance, height, width*3, height);
		c.add(label2);					label2.setBounds(distance, 2*height, width*3, height);
		c.add(settings);				settings.setBounds(distance, 4*distance+3*height, width, height);				settings.addActionListener(this);
		c.add(runBackup);				runBackup.setBounds(2*distance+width, 4*distance+3*height, width, height);		runBackup.addActionListener(this);
		c.add(quit);					quit.setBounds(3*distance+2*width, 4*distance+3*height, width, height);			quit.addActionListener(this);

		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				respond(QUIT);
			}
		});

		setVisible(true);
	}

	public void actionPerformed(ActionEvent evt) {
		// Matches the event source by identity against the three buttons; an event from any other
		// source is ignored.
		if(evt.getSource() == settings) respond(SETTINGS);
		else if(evt.getSource() == runBackup) respond(RUN_BACKUP);
		else if(evt.getSource() == quit) respond(QUIT);
	}

	private void respond(int action){
		// Writing and notifying under the same lock that waitForResponse waits on keeps an early
		// choice. If a button is pressed before anyone waits, the loop sees response >= 0 and
		// never waits.
		synchronized(monitor){
			response = action;
			monitor.notify();
		}
	}

	public int waitForResponse(){
		try{
			synchronized(monitor){
				while(response < 0) monitor.wait();
			}
		}catch(InterruptedException e){}
		// Also reached when the wait is interrupted with no choice yet; then the window is still
		// disposed and -1 is returned.
		dispose();
		return response;
	}
}
