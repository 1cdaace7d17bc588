/*
 * Builds the settings window of a backup tool. The window keeps a saved Workspace of source folder
 * paths and account credentials, and starts incremental copies from it. The constructor resolves
 * the workspace file path and openWorkspace loads the file; only after that may init build the
 * GUI, because createGUI reads workspace.fromURLs. Each add or remove of a source changes
 * workspace.fromURLs and the sourceRows vector in step, saves the workspace at once, and moves the
 * rows. Mouse handlers send clicks to the add, remove, info, back and run-backup actions, while a
 * polling MouseGard thread switches the cursor over rows until mouseGardActive is cleared.
 */
package com.sylalia.mydiskbackup.ui;

import com.sylalia.mydiskbackup.IncrementalCopy;
import com.sylalia.mydiskbackup.Workspace;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class MyDiskBackupUI extends JFrame implements MouseListener, ActionListener, KeyListener{
	static final long serialVersionUID = 0L;
	
	public Workspace workspace = null;

	JFileChooser chooser = new JFileChooser();
	private File lastFolder = null;

	private JMenuBar menuBar = new JMenuBar();
	private JMenu menu = new JMenu("Properties");
	private JMenuItem changeUser = new JMenuItem("Change myDisk account"), about, close;
	private InfoText infoText = new InfoText();
	
	private Picture header, leftBoarder, rightBoarder, bottomBoarder, info, runBackup, back;
	private Scroll scroll;

	private Cursor handCursor, textCursor, regularCursor;
	/**
	 * Polled by each running MouseGard thread; setting it false makes them return, which
	 * mouseExited, addSource and removeSource do.
	 */
	private Boolean mouseGardActive = false;

	private Rectangle background;

	private SourceRow newSourceField;
	private Vector<SourceRow> sourceRows = new Vector<SourceRow>();
	/**
	 * Pixels the row list is shifted up by scrolling; subtracted from every row's y in
	 * uppdateSourceFieldsPos and removeSource.
	 */
	private int sourceFieldsOffset = 0;

	/**
	 * The row pitch of 32 pixels used in the position formulas is height plus distance, 23 + 9.
	 */
	private final int windowWidth = 811, windowHeight = 590, distance = 9, height = 23; 
	/**
	 * Base y for source rows: row i of n sits at this value minus the scroll offset plus
	 * 32*(n-i+1).
	 */
	private int sourceFieldStartY = 171;
	private URL utilURL;

	private String workspacePath;
	
	/**
	 * currentKeyListener is -1 for the add row, otherwise an index into sourceRows; keyPressed
	 * sends arrow keys to that row while keysActivated is true.
	 */
	private boolean keysActivated = false;
	private int currentKeyListener = 0;
	
	Container c;


	//------------------------------------------------------------------------------------

	public MyDiskBackupUI(){
		// Set here so the path is ready before main calls openWorkspace.
		setWorkspacePath();
		addKeyListener(this);
		handCursor = new Cursor(Cursor.HAND_CURSOR);
		textCursor = new Cursor(Cursor.TEXT_CURSOR);
		// The frame's starting cursor, restored whenever a guard stops or the view changes.
		regularCursor = getCursor();
	}

	//------------------------------------------------------------------------------------

	public void init(){
		addWindowListener(fonsterLyssnare);
		
	    try {
	        // Builds the components on the event-dispatch thread and blocks until done; an
	        // exception thrown while building is only printed.
	        SwingUtilities.invokeAndWait(new Runnable() {
	            public void run() {
	                createGUI();
	            }
	        });
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	
	    }
	}
	
	//------------------------------------------------------------------------------------

	private void createGUI(){
		c = getContentPane();
		// Null layout, so every component is placed by the absolute setBounds or setPos values
		// below.
		c.setLayout(null);

		utilURL = getClass().getResource("/media/icon.PNG");
		setIconImage(new ImageIcon(utilURL).getImage());
		
		 System.out.println("trace");

		//Initiering av applikations parametrar-------------------------------------------------------
		setSize(windowWidth, windowHeight);
		setUndecorated(false);
		setLocationRelativeTo(null);
		setTitle("myDiskBackup");
		//--------------------------------------------------------------------------------------------

		//Menyns infoställande------------------------------------------------------------------------
		setJMenuBar(menuBar);
		menuBar.add(menu);
		menu.add(changeUser);			changeUser.addActionListener(this);
		// mrj.version is set on the Mac OS Java runtime; About and Close are created only when it
		// is absent, so on that runtime both fields stay null.
		if(System.getProperty("mrj.version") == null){
			about = new JMenuItem("About MyDiskBackup");
			menu.add(about);				about.addActionListener(this);
			close = new JMenuItem("Close");
			menu.add(close);				close.addActionListener(this);
		}
		//--------------------------------------------------------------------------------------------	
		
		infoText.setPos(80, 210);
		
		//Definiering och utplacering av alla grafiska objekt---------------------------------------------
		utilURL = getClass().getResource("/media/header.PNG");
		header = new Picture(utilURL);						header.setBounds(0, 0, 811, 190);									c.add(header);
		utilURL = getClass().getResource("/media/leftBoarder.PNG");
		leftBoarder = new Picture(utilURL);					leftBoarder.setBounds(0, 190, 54, 420);								c.add(leftBoarder); 
		utilURL = getClass().getResource("/media/rightBoarder.PNG");
		rightBoarder = new Picture(utilURL);				rightBoarder.setBounds(759, 190, 52, 420);							c.add(rightBoarder);
		utilURL = getClass().getResource("/media/bottomBoarder.PNG");
		bottomBoarder = new Picture(utilURL);				bottomBoarder.setBounds(54, 510, 705, 100);							c.add(bottomBoarder);											
		utilURL = getClass().getResource("/media/info.PNG");
		info = new Picture(utilURL);						info.setBounds(262, 415, 107, 87);  			 	info.addMouseListener(this);	c.add(info);
		utilURL = getClass().getResource("/media/runBackup.PNG");
		runBackup = new Picture(utilURL);					runBackup.setBounds(462, 415, 107, 87);  			runBackup.addMouseListener(this); 	c.add(runBackup);
		utilURL = getClass().getResource("/media/back.PNG");
		// Created here but added to the pane only when showInfo swaps the info page in.
		back = new Picture(utilURL);						back.setBounds(365, 450, 76, 31);					back.addMouseListener(this);	
		newSourceField = new SourceRow(this, SourceRow.ADD, 90, 199, "Press \"+\" to add a folder to backup.");						newSourceField.addMouseListener(this);	c.add(newSourceField);
		// Rows use the same formula as uppdateSourceFieldsPos with zero offset, so the last entry
		// sits highest: with 3 entries, i=2 lands at 171+64=235 and i=0 at 299.
		for(int i=0; i<workspace.fromURLs.size(); i++){
			sourceRows.add(new SourceRow(this, SourceRow.REMOVE, 90, sourceFieldStartY+32*(workspace.fromURLs.size()-i+1), workspace.fromURLs.get(i)));
																							sourceRows.lastElement().addMouseListener(this);
																							c.add(sourceRows.get(i));
		}
		// The ratio assumes five visible rows, so 10 rows give 0.5; with zero rows the float
		// division gives infinity rather than throwing.
		scroll = new Scroll(this);							scroll.setPos(700, 221);				scroll.addMouseListener(this);	scroll.setRatio(5.0f/sourceRows.size());	c.add(scroll);
		// Added last so it paints beneath every earlier component; the add, remove and view-swap
		// methods remove and re-add it to keep it last.
		background = new Rectangle(Color.white);			background.setBounds(54, 190, 705, 320);	 	c.add(background);		
		//-----------------------------------------------------------------------------------------------

		setVisible(true);
	}
	
	//Ställer in ny backupfolder i workspacet och på UI:t---------------------------------------------------

	public void addSource(){
		// An empty string means the chooser was cancelled, so only the cleanup after the if runs.
		String newSource = getDriveURLFromUser();																				
		if(newSource.length() > 0){
			workspace.fromURLs.add(newSource);										
			saveWorkspace();
			c.remove(background);
			// The new row is the last vector element, so it takes the top slot, 171+64;
			// uppdateSourceFieldsPos below then restacks all rows.
			sourceRows.add(new SourceRow(this, SourceRow.REMOVE, 90, sourceFieldStartY+64, workspace.fromURLs.lastElement()));
																		sourceRows.lastElement().addMouseListener(this);
																		scroll.setRatio(5.0f/sourceRows.size());
																		c.add(sourceRows.lastElement());
		}
		c.add(background);
		// Adding resets scrolling to the top: a ratio of 0 makes the offset 0 for any row count.
		scroll.setScrollPos(0);
		uppdateSourceFieldsPos(0f);
		// Stops the cursor guard started when the pointer entered the add row.
		synchronized(mouseGardActive){mouseGardActive = false;}
		setCursor(regularCursor);
		repaint();
	}
	
	//----------------------------------------------------------------------------------------------------
	
	public void uppdateSourceFieldsPos(float offsetRatio){
		
		// The offset is recalculated only while background is in the pane; otherwise the previous
		// offset is kept.
		boolean backgroundAdded = c.isAncestorOf(background);
		// The scrollable distance is (n-5) rows of 32 pixels times the ratio; 8 rows at ratio 0.5
		// give round(3*32*0.5) = 48.
		if(backgroundAdded) sourceFieldsOffset = Math.round(((sourceRows.size()-5) * 23 + (sourceRows.size()-5) * 9) * offsetRatio);
		
		for(int i=sourceRows.size()-1; i>=0; i--)
			sourceRows.get(i).setPos(90, sourceFieldStartY-sourceFieldsOffset+32*(workspace.fromURLs.size()-i+1));
		
		
		repaint();
	}
	
	//Tar bort vald backupfolder i workspacet och på UI:t---------------------------------------------------
	
	public void removeSource(int index){
		// Taking background off before the row changes and adding it back afterwards keeps it
		// last, under the rows.
		c.remove(background);
		// The index must be valid for both lists, which hold the same entries in the same order.
		workspace.fromURLs.remove(index);
		saveWorkspace();
		c.remove(sourceRows.get(index));
		sourceRows.remove(index);												
		for(int i=sourceRows.size()-1; i>=0; i--)																		
			sourceRows.get(i).setPos(90, sourceFieldStartY-sourceFieldsOffset+32*(workspace.fromURLs.size()-i+1));		
		scroll.setRatio(5.0f/sourceRows.size());
		// With five or fewer rows left nothing can scroll, so the offset is reset; the rows above
		// were placed with the old offset.
		if(sourceRows.size() <= 5) sourceFieldsOffset = 0;
		c.add(background);
		repaint();
		synchronized(mouseGardActive){mouseGardActive = false;}
		setCursor(regularCursor);
	}
	
	//Visar info sida------------------------------------------------------------------------------------

	public void showInfo(){
		
		// Takes the settings page off and puts the info text and back button on, with background
		// added back last so it stays beneath them.
		for(int i=sourceRows.size()-1; i>=0; i--) c.remove(sourceRows.get(i));
		c.remove(scroll);
		c.remove(newSourceField);
		c.remove(runBackup);
		c.remove(info);
		c.remove(background);
		c.add(infoText);
		c.add(back);
		c.add(background);
		
		setCursor(regularCursor);
		
		repaint();
	}

	//Tar bort info sida---------------------------------------------------------------------------------
	
	public void removeInfo(){
		// Reverses showInfo and puts the rows back where they were.
		c.remove(background);
		c.remove(infoText);
		c.remove(back);
		c.add(newSourceField);
		c.add(runBackup);
		c.add(scroll);
		c.add(info);
		for(int i=sourceRows.size()-1; i>=0; i--) c.add(sourceRows.get(i));
		c.add(background);
		
		setCursor(regularCursor);
		
		repaint();
	}
	
	//öppna source från användaren------------------------------------------------------------------------------

	public String getDriveURLFromUser(){

		// A fresh chooser on each call, opened in the parent of the last picked item when that
		// folder still exists.
		JFileChooser chooser = new JFileChooser();
		if (lastFolder != null && lastFolder.exists())  chooser.setCurrentDirectory(lastFolder);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		int returnVal = chooser.showOpenDialog(getContentPane());
		if(returnVal == JFileChooser.APPROVE_OPTION){
			// Remembers the parent folder so the next dialog opens beside this selection.
			lastFolder = chooser.getSelectedFile().getParentFile();
			return chooser.getSelectedFile().getPath();
		}
		return "";
	}

	//Ställer in myDisken som backup destination---------------------------------------------------------------

	public void setTargetData(String user, String pass){
		// Stored in the workspace object and written to the workspace file at once.
		workspace.username = user;
		workspace.password = pass;
		saveWorkspace();
	}

	//Laddar workspace-----------------------------------------------------------------------------------------
	
	public void openWorkspace() { 
		// A read or class failure is only printed; the finally block then falls back to a new
		// Workspace, so workspace is never left null.
		ObjectInputStream inFil = null;
		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(workspacePath);
			inFil = new ObjectInputStream(fileIn);
			workspace = (Workspace) inFil.readObject();
			inFil.close();
		}catch (ClassNotFoundException cnfe) {
			System.out.println("Class not found exception.");
		}catch(IOException ioe) { 
			System.out.println("IOException");
		}finally {
			// If workspace was already set, a failed read leaves it as it was.
			if(workspace == null) workspace = new Workspace();
			   try{
			     // Closing the ObjectInputStream also closes the file stream under it, so the file
			     // stream is closed by itself only when the object stream was never built.
			     if(inFil != null) inFil.close();
			     else if(fileIn != null) fileIn.close();
			   }catch(IOException e){}
		}
	}
	
	//Sparar workspace-----------------------------------------------------------------------------------------

	public void saveWorkspace() { 
		// Overwrites the whole file with the serialized workspace on every call; errors are
		// printed and the in-memory state is kept.
		ObjectOutputStream utFil = null;
		FileOutputStream fileOut = null;
		try {
			 fileOut = new FileOutputStream (workspacePath);
			 utFil = new ObjectOutputStream(fileOut);
			 utFil.writeObject(workspace);
			 utFil.close();
		}catch (IOException ioe) {
			ioe.printStackTrace();
		}finally {
			try{
				if(utFil != null) utFil.close();
				else if(fileOut != null) fileOut.close();
			}catch(IOException e){}
		}
	}
	
	//Sätter sökvägen till workspace-filen----------------------------------------------------------------------

	private void setWorkspacePath(){
		// After lowercasing, only the two exact Windows names take the first branch; any other
		// system, other Windows versions included, uses the home-directory fallback.
		String os = System.getProperty("os.name").toLowerCase();
		// A relative name, resolved against the process working directory.
		if(os.equals("windows xp") || os.equals("windows vista")) workspacePath = "workspace.bin";
		else if(os.equals("mac os x")){
			File workspaceFolder = new File(System.getProperty("user.home").concat("/Library/myDiskBackup"));
			// mkdir creates only the last folder, so ~/Library must already exist.
			if(!workspaceFolder.exists()) workspaceFolder.mkdir();
			else System.out.println("workspace path exists");
			workspacePath = System.getProperty("user.home").concat("/Library/myDiskBackup/workspace.bin");
			System.out.println("workspace file path = " + workspacePath);
		}
		else workspacePath = System.getProperty("user.home").concat("/.myDiskBackup.bin");
	}
	
	//Fönstret stängs-----------------------------------------------------------------------------------------
	
	WindowListener fonsterLyssnare = new WindowAdapter(){ 
		public void windowClosing(WindowEvent e){
			terminateApplication();
		}	
	};

	//-------------------------------------------------------------------------------------------------------
	
	private void terminateApplication(){
		saveWorkspace();
		System.exit(0);
	}
	
	//mActionsrelaterade metoder--------------------------------------------------------------------------------
	
	public void mouseReleased(MouseEvent e) {
		if(e.getSource()==scroll) scroll.mouseExited(e);
	}
	
	public void mouseClicked(MouseEvent e) {}
	
	public void mousePressed(final MouseEvent e) {
		// At once, so a release already queued cannot come first and leave the bar following.
		if(e.getSource() == scroll) scroll.mousePressed(e);
		// The rest runs later on the event-dispatch thread.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				// Any active marker is switched off first, so at most one row takes arrow keys.
				if(keysActivated){
					if(currentKeyListener == -1) newSourceField.deactivateMarker();
					else sourceRows.get(currentKeyListener).deactivateMarker();
					keysActivated = false;
				}
				if(e.getSource() == newSourceField){
					// An x beyond 570 is the button area at the right end of a row; a click to the
					// left places the text marker instead.
					if(e.getX() > 570) addSource();
					else{
						keysActivated = true;
						currentKeyListener = -1;
						newSourceField.activateMarker(e);
					}
				}else if(e.getSource() == runBackup) new Thread(){
					public void run(){ doBackup(false); }
				}.start();
				else if(e.getSource() == info){
					System.out.println("infoPressed");
					showInfo();
				}else if(e.getSource() == back) removeInfo();
				else for(int i=0; i<sourceRows.size(); i++){
					if(e.getSource() == sourceRows.get(i)){
						if(e.getX() > 570) removeSource(i);
						else{
							keysActivated = true;
							currentKeyListener = i;
							sourceRows.get(i).activateMarker(e);	
						}
					}
				}
			}
		});
	}
	
	public void mouseEntered(MouseEvent e) {
		if(e.getSource()==newSourceField){
			// Pointer screen x minus event x is the row's left edge on screen, so the limit lies
			// 550 pixels into the row: a row at screen x 300 gives 850.
			MouseGard g = new MouseGard(this, MouseInfo.getPointerInfo().getLocation().x-e.getX()+550);
			synchronized(mouseGardActive){mouseGardActive = true;}
			g.start();
			return;
		}else for(int i=0; i<sourceRows.size(); i++){
			// A row starts a guard only when its isShowing flag is set; in both cases the search
			// stops at the matching row.
			if(e.getSource() == sourceRows.get(i) && e.getX() < 570) {
				if(sourceRows.get(i).isShowing){
					MouseGard g = new MouseGard(this, MouseInfo.getPointerInfo().getLocation().x-e.getX()+550);
					synchronized(mouseGardActive){mouseGardActive = true;}
					g.start();
				}
				return;
			}
			else if(e.getSource() == sourceRows.get(i) && e.getX() > 570){
				if(sourceRows.get(i).isShowing){
					MouseGard g = new MouseGard(this, MouseInfo.getPointerInfo().getLocation().x-e.getX()+550);
					synchronized(mouseGardActive){mouseGardActive = true;}
					g.start();
				}
				return;
			}	
		}
		// The hand cursor is not set for the scrollbar while its isVisable flag is false.
		if(e.getSource() == scroll && !scroll.isVisable) return;							
		else setCursor(handCursor);						
	}
	
	/**
	 * Polls the pointer every 100 ms and sets the cursor: text up to limit, hand from limit+20,
	 * regular in between; with limit 850, x 860 gets the regular cursor. It ends once
	 * mouseGardActive is false.
	 */
	private class MouseGard extends Thread{
		
		int limit;
		MyDiskBackupUI myDB;
		
		public MouseGard(MyDiskBackupUI m, int limit){
			this.limit = limit;
			myDB = m;
		}
		
		public void run(){
			while(true){
				synchronized(mouseGardActive){if(mouseGardActive == false) return;}
				
				if(MouseInfo.getPointerInfo().getLocation().x >= limit+20)	myDB.setCursor(handCursor);
				else if(MouseInfo.getPointerInfo().getLocation().x <= limit)	myDB.setCursor(textCursor);
				else myDB.setCursor(regularCursor);
				
				try{sleep(100);}
				catch(InterruptedException e){}
			}
		}
	}
	
	public void mouseExited(MouseEvent e) {
		if(e.getSource() == scroll) scroll.mouseExited(e);
		// Clears the flag so any running MouseGard returns on its next poll.
		synchronized(mouseGardActive){mouseGardActive = false;}
		setCursor(regularCursor);
	}
	
	public void actionPerformed(final ActionEvent e) {
		 // Each menu action runs on its own new thread, off the event-dispatch thread.
		 final MyDiskBackupUI myDiskBackup = this; 
		new Thread(){
			public void run(){
				if(e.getSource()==changeUser) new GetUserAndPass(myDiskBackup);
				else if(System.getProperty("mrj.version") == null){
					if(e.getSource()==about) new About(myDiskBackup);
					if(e.getSource()==close) terminateApplication();
				}
			}
		}.start();
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------

	public void doBackup(boolean minimizedProgress){
	
		boolean interuptedByUser = false;
		
		// Missing credentials prompt the user first; a true result from waitUntilDone skips the
		// backup.
		if(workspace.username == null || workspace.password == null){
			GetUserAndPass g = new GetUserAndPass(this);
			interuptedByUser = g.waitUntilDone();
		}
	
		if(!interuptedByUser){
		
			IncrementalCopy incCopy = new IncrementalCopy(this, minimizedProgress);
			
			// Minimized mode uses a standalone progress frame, otherwise a dialog owned by this
			// window; either one listens for the copy's property changes.
			if(minimizedProgress){		
				ProgressBarJFrame progressBar = new ProgressBarJFrame("Loading", incCopy, minimizedProgress);
				incCopy.addPropertyChangeListener(progressBar);
			}
			else{
				ProgressBarJDialog progressBar = new ProgressBarJDialog("Loading", incCopy, this);
				incCopy.addPropertyChangeListener(progressBar);
			}
	
			// Started only after the progress listener is attached.
			incCopy.execute();
		}
	}

	//keyActionsRelaterade metoder--------------------------------------------------------------------------------------

	public void keyTyped(KeyEvent e) {
		
	}
	
	public void keyReleased(KeyEvent e) {
		
	}

	public void keyPressed(KeyEvent e) {
		// Only the left and right arrows act; they step the add row's marker for -1, otherwise the
		// marker of the indexed source row.
		if(keysActivated){
			if(e.getKeyCode() == KeyEvent.VK_LEFT){
				if(currentKeyListener == -1) newSourceField.stepLeft();
				else sourceRows.get(currentKeyListener).stepLeft();
			}else if(e.getKeyCode() == KeyEvent.VK_RIGHT){
				if(currentKeyListener == -1) newSourceField.stepRight();
				else sourceRows.get(currentKeyListener).stepRight();
			}
		}
	}
	
	
	public static void main(String[] args){
		MyDiskBackupUI ui = new MyDiskBackupUI();
		// Must come before init, which builds rows from workspace.fromURLs.
		ui.openWorkspace();	
		System.out.println(System.getProperty("os.name"));
		// With saved sources, a startup prompt offers settings, an immediate minimized backup
		// without the settings window, or quit; with none, settings open directly.
		if(ui.workspace.fromURLs.size() > 0){
			StartUp startUp = new StartUp();
			int action = startUp.waitForResponse();
			if(action == StartUp.SETTINGS) ui.init();
			else if(action == StartUp.RUN_BACKUP)ui.doBackup(true);
			else if(action == StartUp.QUIT) System.exit(0);
		}else {
			System.out.println("Starting settings");
			ui.init();
		}
	}
}
