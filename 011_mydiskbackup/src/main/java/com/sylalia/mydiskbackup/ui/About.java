/*
 * Builds and immediately shows a fixed-size about dialog owned by the given frame. It places an
 * icon, a bold name label and a plain version label at absolute coordinates over a component that
 * covers the whole window.
 */
package com.sylalia.mydiskbackup.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Class for displaying the about-window.
 *
 */
public class About extends JDialog{
	static final long serialVersionUID = 112358L;

	private JLabel label1;
	private JLabel label2;
	private Rectangle background;
	
	private int windowWidth = 340;
	private int windowHeight = 300;

	Object monitor;

	public About(JFrame owner){
		super(owner);

		//Set layout
		Container c = getContentPane();
		// With a null layout each child needs explicit bounds from setBounds, otherwise it stays
		// zero-sized and invisible.
		c.setLayout(null);

		//Set icons
		URL utilURL =getClass().getResource("/media/icon.PNG");
		ImageIcon img = new ImageIcon(utilURL);
		this.setIconImage(img.getImage());

		//Set window size and placement
		this.setSize(windowWidth, windowHeight);
		this.setTitle("About myDiskBackup");
		this.setLocationRelativeTo(null);

		//Fix window size
		this.setResizable(false);

		//Show window decoration
		this.setUndecorated(false);

		monitor = new Object();

		utilURL =getClass().getResource("/media/bigIcon.PNG");
		Picture picture = new Picture(utilURL);
		// Centers the 128-pixel image horizontally: 340/2-64 = 106, so it spans x 106 to 234.
		picture.setBounds(windowWidth/2-64, 30, 128, 128);
		c.add(picture);

		Font labelFont = new Font("helvetica", Font.BOLD, 14);
		label1 = new JLabel("myDiskBackup");
		label1.setFont(labelFont);
		label1.setHorizontalAlignment(JLabel.CENTER);
		label1.setBounds(0, 190, windowWidth, 20);
		c.add(label1);

		labelFont = new Font("helvetica", Font.PLAIN, 14);
		label2 = new JLabel("Version 1.3");
		label2.setFont(labelFont);
		label2.setHorizontalAlignment(JLabel.CENTER);
		label2.setBounds(0, 210, windowWidth, 20);
		c.add(label2);

		background = new Rectangle(Color.white);
		background.setBounds(0, 0, windowWidth, windowHeight);
		// Added last so it sits lowest in the container's painting order, and the picture and
		// labels draw on top of it.
		c.add(background);
		
		// A JDialog built with only an owner is modeless, so the constructor returns while the
		// dialog stays open.
		this.setVisible(true);
	}
	
	
	public static void main(String[] args) {
		new About(new JFrame());
	}



}
