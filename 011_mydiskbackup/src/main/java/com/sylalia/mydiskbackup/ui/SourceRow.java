/*
 * Draws one row of the source list: a bordered field holding a path string, a blinking underline
 * marker on a character cell, and an add or remove icon. Rows built as REMOVE fade to white inside
 * a top and a bottom band and stop painting once setPos moves them outside those bands. ADD rows
 * always paint. A half-second Swing timer, started by activateMarker and stopped by
 * deactivateMarker, flips the marker and repaints, while stepLeft and stepRight move the marker or
 * scroll the text one character cell at a time.
 */
package com.sylalia.mydiskbackup.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.Timer;

public class SourceRow extends JLabel implements ActionListener
{
	static final long serialVersionUID = 112358L;
        /**
         * Row kinds for the constructor: ADD gives a row that always paints and never fades,
         * REMOVE a row that fades and can be hidden by setPos.
         */
        public static final int ADD = 0, REMOVE = 1;
        private Image icon;
	private String sourcePath;
	MediaTracker tr;
	public boolean isShowing;
        private boolean fadeEnabled;
        private boolean alwaysVisable;
       private int width = 600, height = 23, markerX, textFieldWidth = 550, markerWidth = 7, stringX;
	private boolean markerVisable = false;
	private Timer markerTwinkle;
	/**
	 * Absolute y bounds, in the parent's coordinates, of the two fade bands; each band is one row
	 * height (23) tall, so 222 to 245 and 386 to 409.
	 */
	private int topFadeStart = 222, topFadeEnd = topFadeStart+height, bottomFadeStart = 386, bottomFadeEnd = bottomFadeStart+height;
        private MyDiskBackupUI myDiskBackupUI;

	// PUBLIC
	// Constructor
	public SourceRow(MyDiskBackupUI m, int addOrRemove, int x, int y, String text)
	{
                myDiskBackupUI = m;
		sourcePath = text;
		tr = new MediaTracker(this);
	
	
		// Initiate the marker and visibility state
		markerX = 0;
		stringX = 0;
		markerTwinkle = new Timer(500, this);
		isShowing = true;
		
		// Figuring out if it is an add or an remove sourceRow
		if(addOrRemove == ADD)
                {
			alwaysVisable = true;
			fadeEnabled = false;
			URL utilURL = getClass().getResource("/media/add.PNG");
        		icon = Toolkit.getDefaultToolkit().getImage(utilURL);
		}
		else if(addOrRemove == REMOVE)
		{
			alwaysVisable = false;
			fadeEnabled = true;
			URL utilURL = getClass().getResource("/media/remove.PNG");
       			icon = Toolkit.getDefaultToolkit().getImage(utilURL);			
		}
                else
                {
                    System.out.println("Error in SourceRow!");
                }
                        
		tr.addImage(icon, 0);			
		
		// Waiting for the loading of the file to be done
		try 
		{
			tr.waitForID(0);
		}
		catch (InterruptedException e) 
		{	
			
		}
		
		setPos(x, y);
	}
	
	public void setPos(int x, int y)
	{
		setBounds(x, y, width, height);
		if(!alwaysVisable) 
		{
			boolean wasVisable = isShowing;
			// A row keeps painting while it overlaps the bands: with height 23 it shows for y from
			// 199 up to 409, so y = 198 hides it.
			if(y <= bottomFadeEnd && y >= topFadeStart - height) 
			{
				isShowing = true;
			}
			else 
                        {
				isShowing = false;
			}
		}
		repaint();	
	}
	
	// Methods for controlling the visual marker beneth the string inside us
	public void stepLeft() 
	{
		// Moves one character cell left; only when the marker already sits at the left edge does
		// it scroll hidden text back into view.
		if(markerX >= markerWidth) 
                {
			markerX -= markerWidth;
		}
		else if(stringX < 0) 
                {
			stringX += markerWidth;
		}
			
		repaint();
	}
	public void stepRight() 
	{
		if(markerX < textFieldWidth-(markerWidth*2)) 
                {
			markerX += markerWidth;
		}
		else if(sourcePath.length() * markerWidth - textFieldWidth + stringX > 0) 
                {
			stringX -= markerWidth;
		}
		repaint();
	}
	
	public void activateMarker(MouseEvent e) 
	{
		// Snaps the click to the start of a character cell, e.g. x = 45 gives 45/7*7 = 42.
		markerX = e.getX()/markerWidth * markerWidth;
		markerTwinkle.start();
	}
	
	public void deactivateMarker() 
	{	
		markerTwinkle.stop();
		// Hides the marker so that stopping the timer mid-blink cannot leave it drawn.
		markerVisable = !true;
	}

	
		public void paint(Graphics g)
		{
			if(isShowing)
			{
				// Clear this sourceRow
				g.setColor(new Color(255, 255, 255));
				g.fillRect(0, 0, width, height);
				// Draw a string inside of it
				g.setColor(new Color(185, 185, 185));
				g.drawRect(0, 2, 550, 18);
				g.setFont (new Font ("lucida console", Font.PLAIN, 12));
				g.setColor(new Color(175, 175, 175));
				g.drawString(sourcePath, 2+stringX, 16);
				if(markerVisable) 
				{
					g.fillRect(markerX+2, height-5, markerWidth, 2);
					myDiskBackupUI.repaint();
				}
				
				// Clean up on the rest of the sourceRow
				g.setColor(new Color(255, 255, 255));
				g.fillRect(textFieldWidth+1, 0, width-textFieldWidth, height);
			
				// Add/Remove icon
				g.drawImage(icon, 570, 0, this);
				
				// Add fade effect if we are the type that can fade
				if(fadeEnabled)
				{
					// Top fade
				        for(int row = 0; row <= height; row++)
				        {
					        // Alpha falls by 11 per pixel below 222, from 255 down to 2 at 245;
					        // pixels above 222 compute more than 255 and are clamped to opaque
					        // white.
					        if(getY()+row <= topFadeEnd) 
                                                {
						        if(255-((getY()+row-topFadeStart)*11) > 255) 
                                                        {
							        g.setColor(new Color(255, 255, 255, 255));
						        }
						        else 
                                                        {
							        g.setColor(new Color(255, 255, 255, 255-((getY()+row-topFadeStart)*11)));
						        }
						        g.fillRect(0, row, 600, 1);
					        }   
				        }
					
					// Bottom fade
				        for(int row = 0; row <= height; row++)
				        {
						// Mirror of the top fade: alpha rises by 11 per pixel from 0 at 386, e.g.
						// 154 at 400, and from 410 on it would pass 255 and is clamped.
						if(getY()+row >= bottomFadeStart) 
                                                {
						        if((getY()+row-bottomFadeStart)*11 > 255) 
                                                        {
							        g.setColor(new Color(255, 255, 255, 255));
						        }
						        else 
                                                        {
							        g.setColor(new Color(255, 255, 255, (getY()+row-bottomFadeStart)*11));
						        }
						        g.fillRect(0, row, 600, 1);
					        }   
				        }
				}
			}
			
		}
	
		public void actionPerformed(ActionEvent e) 
		{
			if(e.getSource() == markerTwinkle) 
			{
				// Each 500 ms tick flips the marker, which produces the blink.
				markerVisable = !markerVisable;
				repaint();
			}	
		}
}
