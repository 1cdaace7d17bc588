/*
 * Shows a warning that there is not enough backup space and lets a caller block until the user
 * cancels. Building the dialog shows it; the caller then calls waitForResponse, and the Cancel
 * button or the close box notifies the shared monitor, which wakes the waiting thread and hides
 * the dialog.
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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class NotEnoughSpace extends JDialog implements ActionListener{

	static final long serialVersionUID = 112358L;
	
	private JLabel label1, label2, label3; 
	private JButton cancel;
	
	/**
	 * Derived sizes: width 10*2+200*2+6 = 426 and height 5*10+4*20+30 = 160.
	 */
	private int distance = 10, width = 200, height = 20, windowWidth = distance*2+width*2+6, windowHeight = 5*distance+4*height+30;
	
	Object monitor;
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------	

	public NotEnoughSpace(JFrame owner){
		super(owner);
		Container c = getContentPane();
		c.setLayout(null);
		
		setSize(windowWidth, windowHeight);
		setIconImage(new ImageIcon(getClass().getResource("/media/icon.PNG")).getImage());
		setTitle("Warning");
		setLocationRelativeTo(null);
		setResizable(false);
		
		// The lock shared by the waiting caller and the two notifying handlers.
		monitor = new Object();
		
		Font labelFont = new Font("helvetica", Font.PLAIN, 14);
		
		label1 = new JLabel("It is not enough avialable space on myDisk. Please");						label1.setFont(labelFont);
		label2 = new JLabel("release space on mydisk or decrease the backup");							label2.setFont(labelFont);
		label3 = new JLabel("amount. Then try to run backup again.");									label3.setFont(labelFont);
		cancel = new JButton("Cancel backup");
		
		c.add(label1);					label1.setBounds(distance, height, width*2, height);
		c.add(label2);					label2.setBounds(distance, 2*height, width*2, height);
		c.add(label3);					label3.setBounds(distance, 3*height, width*2, height);
		// The button is 400 wide and centred: x = 426/2 - 200 = 13, y = 4*10 + 3*20 = 100.
		c.add(cancel); 					cancel.setBounds(windowWidth/2-width, 4*distance+3*height, width*2, height); cancel.addActionListener(this);		

		// Closing the window counts as cancel.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				synchronized(monitor){monitor.notify();}
			}
		});

		setVisible(true);
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------

	public void actionPerformed(ActionEvent evt) {
		if(evt.getSource() == cancel) {
			synchronized(monitor){monitor.notify();}
		}
	}
	
	public void waitForResponse(){
		// Blocks the calling thread, so it must not run on the event-dispatch thread, whose
		// handlers deliver the notify; an interrupt also ends the wait.
		try{synchronized(monitor){monitor.wait();}}catch(InterruptedException e){}	
		setVisible(false);
	}


	//-----------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void main(String[] args){
		// Opens the dialog with a throwaway owner frame.
		new NotEnoughSpace(new JFrame());
	}
}
