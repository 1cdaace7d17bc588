/*
 * A label that ignores its own text and instead paints thirteen fixed lines of product information
 * in gray 14-point text. Its size is fixed at 600 by 400 through setPos.
 */
package com.sylalia.mydiskbackup.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;

/**
 * Presents information about the software.
 *
 */
public class InfoText extends JLabel{
	static final long serialVersionUID = 112358L;
	
	String[] info = new String[13];
	private int width = 600;
	private int height = 400;


	public InfoText(){
		info[0] = "This program is designed for backup from your computer to backupservice.example. Choose the folders to";
		info[1] = "backup and you will find a copy of the selected folders under the folder \u00ecbackup\u00ee on your ";
		info[2] = "myDisk-account.";
		info[3] = "";
		info[4] = "To schedule your backups, you need to add this program to your scheduler. There is detailed";
		info[5] = "information on how to do that under \u00ecInfo\u00ee on backupservice.example.";
		info[6] = "";
		info[7] = "All traffic and passwords are encrypted and the servers have mirrored disks, redundant";
		info[8] = "internet connection and additional power supply. All data stored on the server is also";
		info[9] = "stored on a remote backup.";
		info[10] = "";
		info[11] = "We are very happy to receive proposals on how to improve this software. Please send your";
		info[12] = "ideas to contact@backupservice.example.";
		this.repaint();
	}
	
	/**
	 * Moves the component and always applies the fixed 600 by 400 size.
	 */
	public void setPos(int x, int y){
		this.setBounds(x, y, width, height);
		this.repaint();
	}

	/**
	 * Overriding paint instead of paintComponent replaces all of the label's painting, so its own
	 * text, border and background are not drawn.
	 */
	public void paint(Graphics g){
		Font f = new Font("helvetica", Font.PLAIN, 14);
		g.setFont(f);
		g.setColor(new Color(100,100,100));
		for(int i = 0; i < info.length; i++) g.drawString(info[i], 0, i*15+15);
	}
}
