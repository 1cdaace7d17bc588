package com.sylalia.mydiskbackup.ui;

import com.sylalia.mydiskbackup.IncrementalCopy;
import com.sylalia.util.Time;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Dialog that displays a Window with a progress bar. Shows how much time is left and what IncrementalCopy is currently doing
 */
public class ProgressBarJDialog extends JDialog implements ActionListener, PropertyChangeListener 
{
        static final long serialVersionUID = 112358L;
	private Long timeLeft = null;
	private Double totalTime = new Double(0);
	private Timer secondClock; // Updates stuff every second
	private Time time; // Keeps track of the time
	private IncrementalCopy incrementalCopy; // Used to tell incrementalCopy to stop when cancel button is pressed
	private JProgressBar progressBar;
	private JButton cancel;
	private JLabel statusLabel, timeLeftLabel;
	/**
	 * Window fits two columns of width 240 plus margins: 2*10 + 2*240 + 6 = 506 wide, and four
	 * rows of height 20: 5*10 + 4*20 + 30 = 160 high.
	 */
	private int distance = 10, width = 240, height = 20, windowWidth = (2*distance + 2*width + 6), windowHeight = (5*distance + 4*height + 30);
	
	// PUBLIC
	/*
	Constructor. Requires a fully initiated IncrementalCopy ojbect
	*/
	public ProgressBarJDialog(String message, IncrementalCopy incCopy, JFrame owner) 
	{
		super(owner);
		incrementalCopy = incCopy;
		// Fires every 1000 ms on the Swing event thread, so actionPerformed never races with other
		// UI updates made there.
		secondClock = new Timer(1000, this);
		time = new Time(0);
		Container c = getContentPane();
		c.setLayout(null);
		setSize(windowWidth, windowHeight);
		setIconImage((new ImageIcon(getClass().getResource("/media/icon.PNG"))).getImage());
		setTitle("Backup in progress");
		setLocationRelativeTo(null);
		setResizable(false);

                // Initiating variables
		cancel = new JButton("Cancel");
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setString("");
		// Stays indeterminate until a nonzero totalTime or a "progress" event gives a real value.
		progressBar.setIndeterminate(true);
		progressBar.setStringPainted(true);
		statusLabel = new JLabel(message);
		timeLeftLabel = new JLabel();
		
		c.add(statusLabel);
		statusLabel.setBounds(distance, distance, 2*width, height);
		c.add(timeLeftLabel);
		timeLeftLabel.setBounds(distance, 2*distance+height, 2*width, height);
		c.add(progressBar); 
		progressBar.setBounds(distance, 3*distance+2*height, 2*width, height);
		c.add(cancel);
		cancel.setBounds(distance+width, 4*distance+3*height, width, height);

		cancel.addActionListener(this);
		// Shown before the clock starts, so the first tick already updates a visible window.
		setVisible(true);
		secondClock.start();
	}

	
	/**
	 * Every time secondClock ticks we update the timer and calculate how much time is left. We also set the 
	 * value of the progressBar witch approximate how far the backup has reached. 
	 */
	public void actionPerformed(ActionEvent evt) 
	{
		// Nothing is counted down until the first "timeLeft" Long has arrived.
		if(evt.getSource() == secondClock && timeLeft != null) 
		{
			time.update(timeLeft);
			if(totalTime.doubleValue() != 0) 
			{
				progressBar.setIndeterminate(false);
				// Percentage of elapsed time, e.g. totalTime 600000 and timeLeft 150000 give
				// (450000*100)/600000 = 75.
				progressBar.setValue((new Long(Math.round( ((totalTime.doubleValue()-timeLeft.longValue()) * 100)/totalTime.doubleValue())).intValue()));
			}
			
			if(timeLeft > 0) 
			{
				timeLeftLabel.setText("Time left: " + time.getTime());
			} 
			else 
			{
				timeLeftLabel.setText("Almost done, please wait.");
			}
			// Local countdown of one second per tick between estimates; it may go below zero,
			// which shows the "Almost done" text.
			timeLeft -= 1000;
		} 
		else if(evt.getSource() == cancel) 
		{
			statusLabel.setText("Canceling, this may take several minutes");
			timeLeftLabel.setText("");
			progressBar.setIndeterminate(true);
			// The copy is only asked to stop; the window hides at once and does not wait for it to
			// finish.
			incrementalCopy.stop();
			secondClock.stop();
			setVisible(false);
		}
	}


	/**
	 * Checks what type of property is changing and performes the wanted action
	 */
	public void propertyChange( PropertyChangeEvent evt ) 
	{
		if(evt.getPropertyName() == "setVisible") 
		{
			boolean visible = (Boolean)evt.getNewValue();
			setVisible(visible);
			if(visible) secondClock.start(); else secondClock.stop();
		}
		if(evt.getPropertyName() == "message") 
		{
			statusLabel.setText((String)evt.getNewValue());
		}
		if(evt.getPropertyName() == "timeLeft") 
		{
			if(evt.getNewValue() instanceof Long) 
			{ // Anything other than a Long is shown as text in timeLeftLabel
				// While progress is at most 3 %, a rising estimate only adds five minutes instead
				// of replacing the countdown, which keeps early estimates from jumping.
				if(timeLeft != null && progressBar.getValue() <= 3 && timeLeft < (Long)evt.getNewValue()) 
				{
					timeLeft += 1000*60*5; // 5 minutes in milisec
				} 
				else 
				{
					timeLeft = (Long)evt.getNewValue();
				}
			} 
			else 
			{
				// Any non-Long value must be a String, or this cast throws.
				timeLeftLabel.setText((String)evt.getNewValue());
			}
		}
		if(evt.getPropertyName() == "totalTime") 
		{
			// Must be a Double; zero keeps the bar from being computed from time.
			totalTime = (Double)evt.getNewValue();
		}
		if(evt.getPropertyName() == "progress") 
		{
			int progress = (Integer)evt.getNewValue();
			progressBar.setIndeterminate(false);
			progressBar.setValue(progress);
		}
	}

	/**
	 * Debug main
	 */
	public static void main(String[] args) 
	{
	}
}
