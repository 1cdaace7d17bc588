/*
 * Shows one image, loaded from a URL or a file path, drawn unscaled at the label's top-left
 * corner. Each constructor blocks on a MediaTracker until the image has loaded, so its width and
 * height are known for the starting size.
 */
package com.sylalia.mydiskbackup.ui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.JLabel;

public class Picture extends JLabel{
	static final long serialVersionUID = 112358L;
	
	
	//Instansvariablar-------------------------------------------------------------------------------------------
	
	private Image bild;
	private MediaTracker tr = new MediaTracker(this);
	
	//Konstruktor------------------------------------------------------------------------------------------------

	public Picture(URL picture){
		bild = Toolkit.getDefaultToolkit().getImage(picture);
		tr.addImage(bild,0);
	    // An interrupt ends the wait early, and then width and height may still be -1.
	    try{tr.waitForID(0);}catch(InterruptedException e){}
	    // Callers may replace this size with setBounds, as MyDiskBackupUI does.
	    setSize(bild.getWidth(this),bild.getHeight(this));
	}
	
	public Picture(String picture){
		bild = Toolkit.getDefaultToolkit().getImage(picture);
		tr.addImage(bild,0);
	    try{tr.waitForID(0);}catch(InterruptedException e){}
	    setSize(bild.getWidth(this),bild.getHeight(this));
	}
	
	//Inherarad metod
	
	public void paintComponent(Graphics g){
		super.paintComponent(g); 
		// Drawn after the label's own painting, at the image's own size.
		g.drawImage(bild, 0, 0, this);
	}
}
