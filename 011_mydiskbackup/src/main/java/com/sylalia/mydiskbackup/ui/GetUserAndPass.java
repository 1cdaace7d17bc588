/*
 * Collects service credentials in a dialog and lets another thread block until the user finishes
 * or cancels. The constructor builds the widgets on the event dispatch thread, and the caller then
 * waits in waitUntilDone on the shared monitor and done flag. Finish tests the credentials through
 * WebDavSupport on a background thread, and on success hands them to the owning MyDiskBackupUI.
 * Close and the window's close control set cancelPressed instead. Each ending path hides the
 * dialog and sets done under the monitor, which releases the waiter.
 */
package com.sylalia.mydiskbackup.ui;

import com.sylalia.mydiskbackup.WebDavSupport;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class GetUserAndPass extends JDialog implements ActionListener, MouseListener{
	static final long serialVersionUID = 0L;

	int targetIndex;
	boolean cancelPressed;

	MyDiskBackupUI myDiskBackup;

	private Object monitor = new Object();
	private boolean done;

	private JLabel header = new JLabel("Enter your myDisk username and password.");
	private JLabel userNameL = new JLabel("Username");
	private JLabel passwordL = new JLabel("Password");
	

	private JLabel createAccountL = new JLabel("Create new account");
	private JLabel messageL1 = new JLabel("");
	private JLabel messageL2 = new JLabel("");
	private JButton finnishB = new JButton("Finish");
	private JButton closeB = new JButton("Close");

	private JTextField usernameT = new JTextField();
	private JPasswordField passwordT = new JPasswordField();

	int width = 140;
	int height = 20;
	int distX = 30;
	int distY = 10;
	int windowBarMargin = 30; //TODO Is this the right size for linux and mac-versions?
	/**
	 * With the values above, the window is 2*140+3*30 = 370 wide and 30+8*10+7*20 = 250 high. That
	 * leaves room for seven 20-pixel rows spaced 10 apart, plus the title bar margin.
	 */
	int fonsterBredd = width*2+distX*3;
	int windowHeight = windowBarMargin +8*distY+7*height;
	Container c;

	public GetUserAndPass(MyDiskBackupUI mdUI){
		super(mdUI);
		// fonsterLyssnare is a field initializer, so it is already assigned when this line runs
		// after super().
		this.addWindowListener(fonsterLyssnare);
		myDiskBackup = mdUI;

		//Show window (must be done this way to be certain that window and labels will be displayed)
		try{
			// invokeAndWait throws an Error when called on the event dispatch thread, so this
			// constructor must be called from another thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createGUI();
				}
			});

		}
		catch(InvocationTargetException e1){}catch(InterruptedException e1){}
		cancelPressed = false;
	}

	public void createGUI(){
		this.setTitle("myDiskBackup - Specify myDisk account");
		c = getContentPane();
		c.setLayout(null);
		
		//Set icons
		this.setIconImage(new ImageIcon(getClass().getResource("/media/icon.PNG")).getImage());

		//Set window size and placement
		this.setSize(fonsterBredd, windowHeight);
		this.setLocationRelativeTo(null);

		//Fix window size
		this.setResizable(false);

		c.add(header);
		// Row n sits at y = 10+n*30. The left column starts at 370/2-30-140 = 15 and the right
		// column at 370/2+30 = 215, so both 140-wide columns end 15 pixels from the window edges.
		header.setBounds(fonsterBredd/2-distX-width, distY+0*(height+distY), width*2+distX, height);

		c.add(userNameL);
		userNameL.setBounds(fonsterBredd/2-distX-width, distY+1*(height+distY), width, height);

		c.add(passwordL);
		passwordL.setBounds(fonsterBredd/2-distX-width, distY+2*(height+distY), width, height);

		c.add(createAccountL);
		createAccountL.setBounds(fonsterBredd/2+distX, distY+3*(height+distY), width, height);
		createAccountL.setForeground(Color.BLACK);
		Font f  = new Font(createAccountL.getFont().getName(), Font.BOLD|Font.ITALIC, createAccountL.getFont().getSize());
		createAccountL.setFont(f);
		createAccountL.setForeground(Color.BLUE);
		createAccountL.addMouseListener(this);

		c.add(messageL1);
		messageL1.setBounds(fonsterBredd/2-distX-width, distY+4*(height+distY), width*2, height);
		messageL1.setForeground(Color.RED);

		c.add(messageL2);
		// Placed at 10-10+5*30 = 150, directly below messageL1, which spans 130 to 150, so the two
		// lines read as one message.
		messageL2.setBounds(fonsterBredd/2-distX-width, distY-10+5*(height+distY), width*2, height);
		messageL2.setForeground(Color.RED);


		c.add(closeB);
		closeB.setBounds(fonsterBredd/2-distX-width, distY+6*(height+distY), width, height);
		closeB.addActionListener(this);

		c.add(finnishB);
		finnishB.setBounds(fonsterBredd/2+distX, distY+6*(height+distY), width, height);
		finnishB.addActionListener(this);

		c.add(usernameT);
		usernameT.setBounds(fonsterBredd/2+distX, distY+1*(height+distY), width, height);

		c.add(passwordT);
		passwordT.setBounds(fonsterBredd/2+distX, distY+2*(height+distY), width, height);
		
		this.setVisible(true);
	}

	public void showUnableToConnect(){
		messageL1.setText("Unnable to connect. Check your username,");
		messageL2.setText("password and internet conection.");
	}
	
	public void setUserAndPass(String user, String pass){
		usernameT.setText(user);
		passwordT.setText(pass);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		//Avoid freezing gui because of slow webdav-requests
		final GetUserAndPass thisObject = this; //necessary to use this in anonymous class
		// Each button event gets its own thread, so the connection test never blocks the event
		// dispatch thread.
		new Thread(){
			public void run(){
				if(e.getSource() == closeB){
					cancelPressed = true;
					thisObject.setVisible(false);
					synchronized(monitor){done = true; monitor.notify();}
				}else if(e.getSource() == finnishB){
					//Avoid that more than one thread traverses this part of the ui at the same time
					finnishB.setEnabled(false);
					try{
						// Waits until the status text is set on the event dispatch thread before
						// the possibly slow connection test starts.
						SwingUtilities.invokeAndWait(new Runnable() {public void run() {
							messageL1.setText("Trying to connect, please wait.");
							messageL2.setText("");
						}});
					}catch(InvocationTargetException e1){}catch(InterruptedException e1){}
					WebDavSupport wds = new WebDavSupport();
					// The test URL is the backupservice.url system property, or a built-in
					// default, followed by the username and a slash. The same username and
					// password are sent as credentials.
					if(wds.testConnection(System.getProperty("backupservice.url", "https://backupservice.example/")+usernameT.getText()+"/",usernameT.getText(),new String(passwordT.getPassword()))){
						// setTargetData runs before done is set, so the waiter already sees the
						// new credentials when it wakes.
						myDiskBackup.setTargetData(usernameT.getText(),new String(passwordT.getPassword()));
						thisObject.setVisible(false);
						synchronized(monitor){done = true; monitor.notify();}
					}else{
						//Sleep a while to make it evident that something happens no matter what the ending result is
						try{Thread.sleep(700);}catch(InterruptedException ie){}
						showUnableToConnect();
					}
				}
				// Runs after every branch, including Close, so Finish is usable again when a
				// failed attempt leaves the dialog open.
				finnishB.setEnabled(true);
			}
		}.start();		  
	}
	
	/**
	 * Must not run on the event dispatch thread: blocking there would stop button events, so done
	 * would never be set. Returns cancelPressed, which Close and the window's close control set to
	 * true and a successful Finish leaves unchanged.
	 */
	public boolean waitUntilDone(){
		try{
			// The done flag records a notify sent before wait starts, so it is not lost.
			synchronized(monitor){while(!done) monitor.wait(); done = false;} //only way to ensure that anything happen after the GetUserAndPass-window has been closed...
		}catch(InterruptedException ie){}
		return cancelPressed;
	}

	//Open browser with link to create an account
	public void createAccount(){
		String os = System.getProperty("os.name").toLowerCase();
		System.out.println(os);
		if(os.startsWith("windows")){
			System.out.println("xp or vista");
			String command = "cmd /c start https://backupservice.example/web/main.php?show=new#backup";
			try{
				Runtime.getRuntime().exec(command);
			}catch(IOException ioe){System.out.println("exc");}
		}else if(os.equals("mac os x")){
			try{
				Runtime.getRuntime().exec("open https://backupservice.example/web/main.php?show=new#backup");
			}catch(IOException e){}
		}else if(os.contains("linux")){
			try{
				Runtime.getRuntime().exec("xdg-open https://backupservice.example/web/main.php?show=new#backup");
			}catch(IOException e){}
		}
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		if(e.getSource() == createAccountL) createAccount();
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		//intentionally blank
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		//intentionally blank
	}


	@Override
	public void mouseEntered(MouseEvent e) {
		//Byt markör till hand
		if(e.getSource() == createAccountL){
			Cursor c1 = new Cursor(java.awt.Cursor.HAND_CURSOR);
			// The cursor is set on the whole dialog. The label has no cursor of its own, so it
			// shows the hand, and mouseExited must reset it.
			setCursor(c1);
		}
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		//Byt tillbaks markör
		if(e.getSource() == createAccountL){
			Cursor c1 = new Cursor(java.awt.Cursor.DEFAULT_CURSOR);
			setCursor(c1);
		}
		
		
	}
	

	WindowListener fonsterLyssnare = new WindowAdapter(){
		// Handles the title-bar close the same way as Close, so a waiter in waitUntilDone is
		// released with cancelPressed true.
		public void windowClosing(WindowEvent e){
			cancelPressed = true;
			setVisible(false);
			synchronized(monitor){done = true; monitor.notify();}
		}
	};

	public static void main(String[] args) {
		new GetUserAndPass(new MyDiskBackupUI());
	}



}
