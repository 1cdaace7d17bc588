package com.sylalia.mydiskbackup.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MouseInfo;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Implements something that resembles a scroll bar. It moves around a line and tells the UI
 * where the sourceRows should be positioned.
 */
public class Scroll extends JLabel implements MouseListener
{
        /**
         * Drags the bar with the pointer until followMouse is cleared by a release or exit.
         */
        private class ScrollThread extends Thread{
            Scroll scroll;
            public void setScroll(Scroll scroll){
                this.scroll = scroll;
            }
            public void run(){
                int initialYMouseCord = MouseInfo.getPointerInfo().getLocation().y;
                int initialScrollPos = scroll.pos;
                // Offset between pointer and bar top is kept, so the bar does not jump to put its
                // top under the pointer.
                int diff = initialYMouseCord - initialScrollPos;
                while(followMouse){
                    try
                    {
                        // Polls the pointer about 100 times a second.
                        sleep(10);
                    }
                    catch (InterruptedException e) 
                    {

                    }
                    final int y = MouseInfo.getPointerInfo().getLocation().y-diff;
                    SwingUtilities.invokeLater(new Runnable(){ public void run(){ scroll.setScrollPos(y); }});
                }
            }
        }
        
        /**
         * Moves the bar one fifth of its length every 170 ms while the arrow stays pressed.
         */
        private class StepThread extends Thread
        {
            public static final int STEP_UP = -1;
            public static final int STEP_DOWN = 1;
            
            private int upOrDown;
            Scroll scroll;
            
            StepThread(Scroll s, int upOrDown)
            {
                scroll = s;
                this.upOrDown = upOrDown;
            }
            
            public void run()
            {
                // Shares followMouse with ScrollThread, so mouseReleased and mouseExited stop
                // either kind of thread.
		while(followMouse)
			{
			SwingUtilities.invokeLater(new Runnable(){ public void run(){ scroll.setScrollPos(scroll.pos + (upOrDown * lineLength/5)); }});
            		try
            		{
                		sleep(170);
            		}
            		catch (InterruptedException e) 
            		{
                	}
        	}
            }
        }
        
        static final long serialVersionUID = 112358L;
        private Image upp, down, lineTop, lineBottom;
        MediaTracker tr;
	public boolean isVisable = false;
        private int width = 26, height = 188, maxLineLength, lineLength = 0, pos, arrowHeight;
        ScrollThread scrollThread;
	volatile boolean followMouse;
        private MyDiskBackupUI myDiskBackupUI;

    /**
     * Constructor. Initiates state values so that the object will be ready to be used
     * @param myDiskBackupUI The UI we belong to. Used to call it when we reposition us.
     */
    public Scroll(MyDiskBackupUI myDiskBackupUI)
    {
        this.myDiskBackupUI = myDiskBackupUI;
		tr = new MediaTracker(this); // Load graphics
		
		URL utilURL = getClass().getResource("/media/upp.PNG");
        upp = Toolkit.getDefaultToolkit().getImage(utilURL);
		utilURL = getClass().getResource("/media/down.PNG");
        down = Toolkit.getDefaultToolkit().getImage(utilURL);
		utilURL = getClass().getResource("/media/lineTop.PNG");
        lineTop = Toolkit.getDefaultToolkit().getImage(utilURL);
		utilURL = getClass().getResource("/media/lineBottom.PNG");
        lineBottom = Toolkit.getDefaultToolkit().getImage(utilURL);
		
		// Each image is waited for before its height is read below; getHeight returns -1 for an
		// image not yet loaded.
		tr.addImage(upp, 0);			
		try 
		{
			tr.waitForID(0);
		}
		catch (InterruptedException e) 
		{	
			
		}
		tr.addImage(down, 1);
		try 
		{
			tr.waitForID(1);
		}
		catch (InterruptedException e) 
		{	
			
		}
		tr.addImage(lineTop, 2);			
		try 
		{
			tr.waitForID(2);
		}
		catch (InterruptedException e) 
		{	
			
		}
		tr.addImage(lineBottom, 3);			
		try 
		{
			tr.waitForID(3);
		}
		catch (InterruptedException e) 
		{	
			
		}
		
		
		// With an arrow image 20 high this gives 188 - 40 = 148 pixels of track for the bar.
		maxLineLength = height - (upp.getHeight(this) * 2); // The maximum lenght of the moving bar			
		pos = upp.getHeight(this);
		arrowHeight = upp.getHeight(this);
	}

        /**
         * Set the ratio between Hidden/Visable sourceRows.
         * @param ratio Ratio explains it all... Tells what percent of the totat sourceRows are visable.
         */
        public void setRatio(float ratio)
	{
		System.out.println("ratio = " + ratio);
		
		// Ratio 0 or at least 1 means nothing to scroll, so the bar is hidden and the UI is not
		// moved.
		if(ratio == 0) 
		{
			isVisable = false;	
		}
		else if(ratio >= 1) 
		{
			isVisable = false;
		}
		else 
		{
			isVisable = true;
		}		
		// E.g. a track of 148 and ratio 0.5 give a bar 74 long.
		lineLength = Math.round(maxLineLength * ratio); // Set the lenght of the moving bit
		
		if(lineLength < 2 * lineTop.getHeight(this)) 
		{
			// Lower limit keeps room for both end caps drawn in paint.
			lineLength = 2 * lineTop.getHeight(this); // We don't want it too small
		}
			
		// Re-clamps the current position to the new bar length.
		setScrollPos(pos);
	}
	
        /**
         * Forces the Scroll to be repositioned
         * @param x Absolute x position
         * @param y Absolute y position
         */
	public void setPos(int x, int y)
	{
		setBounds(x, y, width, height);
	}
	
        /**
         * Set the vertical position of the moving bar.
         * y Vertiocal position relative the height of the Scroll. (The scroll is instead snaped to always be inside it)
         */
	public void setScrollPos(int y)
	{
		pos = y;
		
		// Going up?
		if(pos < arrowHeight)
		{
			pos = arrowHeight;	
		}
		// Going down?
		else if(pos + lineLength > height - down.getHeight(this))
		{
			pos = height - down.getHeight(this) - lineLength;
		}
		
		float realPos = pos-arrowHeight;
		// Fraction realPos/maxPos runs from 0 at the top to 1 at the bottom; maxPos is 0 when the
		// bar fills the track.
		float maxPos = maxLineLength-lineLength;
		if(isVisable)
		{
			myDiskBackupUI.uppdateSourceFieldsPos(realPos/maxPos);	
		}
				
		repaint();
	}
	
	public void paint(Graphics g)
	{
		if(isVisable)
		{	
			g.drawImage(upp, 0, 0, this);
			g.drawImage(down, 0, height - down.getHeight(this), this);
		
			g.setColor(new Color(146, 154, 193));
			g.drawLine(6, pos + 2, 6, (pos  -2) + lineLength);
			g.setColor(new Color(97, 102, 140));
			g.drawLine(7, pos + 2, 7, (pos  -2) + lineLength);
			g.setColor(new Color(228, 240, 255));
			g.drawLine(8, pos + 2, 8, (pos  -2) + lineLength);
			g.setColor(new Color(185, 208, 255));
			g.drawLine(9, pos + 2, 9, (pos  -2) + lineLength);
			g.setColor(new Color(66, 143, 225));
			g.drawLine(10, pos + 2, 10, (pos  -2) + lineLength);
			g.setColor(new Color(74, 154, 241));
			g.drawLine(11, pos + 2, 11, (pos  -2) + lineLength);
			g.setColor(new Color(75, 156, 245));
			g.drawLine(12, pos + 2, 12, (pos  -2) + lineLength);
			g.setColor(new Color(78, 163, 246));
			g.drawLine(13, pos + 2, 13, (pos  -2) + lineLength);
			g.setColor(new Color(91, 174, 254));
			g.drawLine(14, pos + 2, 14, (pos  -2) + lineLength);
			g.setColor(new Color(86, 165, 240));
			g.drawLine(15, pos + 2, 15, (pos  -2) + lineLength);
			g.setColor(new Color(221, 240, 255));
			g.drawLine(16, pos + 2, 16, (pos  -2) + lineLength);
			g.setColor(new Color(226, 236, 255));
			g.drawLine(17, pos + 2, 17, (pos  -2) + lineLength);
			g.setColor(new Color(69, 75, 123));
			g.drawLine(18, pos + 2, 18, (pos  -2) + lineLength);
			g.setColor(new Color(169, 177, 216));
			g.drawLine(19, pos + 2, 19, (pos  -2) + lineLength);
		
		
			// Draw the top and bottom ends of the line
			if(lineLength > 2 * lineBottom.getHeight(this))
			{	
				g.drawImage(lineTop, 6, pos, this);
				g.drawImage(lineBottom, 6, (pos+lineLength) - lineBottom.getHeight(this) + 1, this);
			}
			else
			{
				g.drawImage(lineTop, 6, pos, this);
				g.drawImage(lineBottom, 6, pos + lineBottom.getHeight(this), this);
			}
		
		}
	}

	public void mouseReleased(MouseEvent e) 
	{
		followMouse = false;
		scrollThread = null;
	}
	public void mouseClicked(MouseEvent e) 
	{
	
	}
	/**
	 * Pressing on an arrow steps the line up or down until the mouse is released or leaves the Scroll.
	 * Pressing anywhere else makes the line follow the mouse vertically, so it is snaped to the
	 * mouse instead of a awkward dragging.
	 */
	public void mousePressed(MouseEvent e) 
	{	
		// Presses on the arrow areas step; anywhere between them starts dragging.
		followMouse = true;
		if(e.getY() < arrowHeight)
		{

		    StepThread scrollThread = new StepThread(this, StepThread.STEP_UP);
		    scrollThread.start();
		}
		else if(e.getY() > height - arrowHeight)
		{
		    StepThread scrollThread = new StepThread(this, StepThread.STEP_DOWN);
		    scrollThread.start();
		}
		else
		{
			this.scrollThread = new ScrollThread();
			scrollThread.setScroll(this);
			scrollThread.start();
		}
		
	}
	public void mouseEntered(MouseEvent e) 
	{	
	
	}
	/**
	 * Then mouse leaves the Scroll the moving of the scroll is interrupted
	 */
	public void mouseExited(MouseEvent e) 
	{
		followMouse = false;
		scrollThread = null;
	}
}
