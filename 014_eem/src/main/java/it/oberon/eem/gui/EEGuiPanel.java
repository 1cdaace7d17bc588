/*
 * Builds a fixed-size Swing window for configuring, starting and stopping a background service on
 * macOS, and writes the files that service needs. main works out the install paths from the
 * working directory, starts logging, and loads the config file or creates it. It then looks up a
 * Java 1.6 home, writes a launchd plist and three shell scripts into the bin directory, starts a
 * LogServer thread, creates the single window and fills it through loadData. Button clicks reach
 * actionPerformed, which either runs the start or stop script with administrator rights through
 * osascript, or saves the form to the config file and sends SUBMIT over a local socket. Widgets
 * and config values sit in static fields so that loadData and setFieldsEnabled can be static, but
 * both need the constructor to have run first.
 */
package it.oberon.eem.gui;

import it.oberon.eem.AppConfig;
import it.oberon.eem.c.SettingsReset;
import it.oberon.eem.file.FileManager;
import it.oberon.eem.logUtils.Logger;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.MouseInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/* 
 * Finestra di configurazione del servizio Explorer Embedded
 */

public class EEGuiPanel extends JFrame implements ActionListener, WindowListener {
	
	/**
	 * The one window, set in main only while still null; actionPerformed and loadData change the
	 * cursor through it, so they need it to be non-null.
	 */
	private static EEGuiPanel instance 							= null;
	/**
	 * Created hidden by the constructor and shown only by the LOG button.
	 */
	private LogWindow logWindow;
	/**
	 * Started in main before the window exists; windowClosing calls its shutdown before the JVM
	 * exits.
	 */
	private static LogServer logServer						= null;

	/**
	 * Both images are read from class resources in the constructor; the warning image also backs
	 * the two warning labels.
	 */
	private BufferedImage mpsImage;
	private BufferedImage warningImage;
	private JLabel communityWarning;
	private JLabel customerCodeWarning;
	private JLabel logoLabel;
	private JLabel communityLabel;
	private JLabel customerCodeLabel;
	private JLabel installStatusLabel;
	
	/**
	 * Read-only display of the registration state, written by loadData and by the SALVA branch of
	 * actionPerformed.
	 */
	public static JTextField installStatusField;
	private static JTextField communityField;
	private static JTextField customerCodeField;
	private static Checkbox logCheckbox;
	
	public static JButton startButton;
	private static JButton stopButton;
	private static JButton saveButton;
	private static JButton logButton;
	
	/**
	 * Last values read from the config keys USER_CODE, CONFIG_STATUS, COMMUNITY, LOG_ENABLED and
	 * STARTED by loadData.
	 */
	private static String userCode 		= "";
	private static String configStatus  = "";
	private static String community 	= "";
	private static String logEnabled 	= "";
	private static String started 		= "";
	
	/**
	 * Cleared by loadData and by a valid SALVA.
	 */
	public static JLabel scanStatusLabel;
	private JPanel statusPanel;
	private Component statusGap;
	private Component logoGap;
	private JPanel logButtonPanel;
	private JPanel saveButtonPanel;
	private Component buttonGap;

	/**
	 * Lays out a seven-row grid in the centre, a footer to the south and a column to the east
	 * holding the logo, LOG and SALVA. It then wires the listeners, shows the window centred and
	 * tells the local socket listener that the UI is open.
	 */
	public EEGuiPanel() {
		
		
		try {
			
			// The warning labels are created only here, inside the try, and the later setVisible
			// calls on them rely on this load having succeeded.
			warningImage 	= loadImage("warning.png");
			communityWarning = new JLabel(new ImageIcon(warningImage));
			customerCodeWarning = new JLabel(new ImageIcon(warningImage));
			
			mpsImage 		= loadImage("mps.png");
			
			
		} catch (IOException e) {
			e.printStackTrace();
			Logger.error("EEGuiPanel","Exception " + e.getCause(), e);          }
		
		// Seven equal rows: six panels are added below, and statusPanel is added later as the
		// seventh.
		JPanel pMain 		= new JPanel(new GridLayout(7,1,10,2));
		pMain.setBorder(BorderFactory.createEmptyBorder(10,10,0,0));
		
		JPanel pActions 	= new JPanel(new GridLayout(1,3,10,2));
		pActions.setBorder(BorderFactory.createTitledBorder("Impostazione servizio: "));
		startButton 		= new JButton("START");
		stopButton 			= new JButton("STOP");
		startButton.setPreferredSize(new Dimension(20,20));
		pActions.add(startButton);
		stopButton.setPreferredSize(new Dimension(20,20));
		pActions.add(stopButton);
		// An empty AWT Label fills the third cell, so each button takes a third of the row instead
		// of half.
		pActions.add(new Label());
	
		JPanel footerPanel 	= new JPanel(new GridLayout(1,1,10,2));
		footerPanel.setBorder(BorderFactory.createEmptyBorder(0,10,10,0));
		JLabel labelnew = new JLabel("Copyright (c) 2016-2017 Example Company");
		labelnew.setForeground(Color.GRAY);
		footerPanel.add(labelnew);
		
		JPanel pSnmp 		= new JPanel(new GridLayout(1,3,10,2));
		pSnmp.setBorder(BorderFactory.createTitledBorder("Impostazione Snmp: "));
		communityLabel		= new JLabel("  community: ");
		pSnmp.add(communityLabel);					
		communityField 		= new JTextField(26);
		pSnmp.add(communityField);
		communityWarning.setVisible(false);
		pSnmp.add(communityWarning);
		
		JPanel pCliente 	= new JPanel(new GridLayout(1,3,10,2));
		pCliente.setBorder(BorderFactory.createTitledBorder("Impostazione Cliente: "));
		customerCodeLabel 	= new JLabel("  customer code: ");
		pCliente.add(customerCodeLabel);
		customerCodeField 	= new JTextField(26);
		pCliente.add(customerCodeField);
		customerCodeWarning.setVisible(false);
		pCliente.add(customerCodeWarning);
		
		JPanel pInstall 	= new JPanel(new GridLayout(1,3,10,2));
		pInstall.setBorder(BorderFactory.createTitledBorder("Installazione: "));
		installStatusLabel  = new JLabel("  stato installazione: ");
		pInstall.add(installStatusLabel);
		installStatusField 	= new JTextField(26);
		installStatusField.setEditable(false);
		// The same grey is used by loadData and setFieldsEnabled to mark the form fields as
		// locked.
		installStatusField.setBackground(Color.decode("#E7E7E7"));
		pInstall.add(installStatusField);
		pInstall.add(new Label());
		
		JPanel pLog 		= new JPanel(new GridLayout(1,3,10,2));
		pLog.setBorder(BorderFactory.createTitledBorder("Impostazione Log: "));
		JLabel labelLog 	= new JLabel("  abilita: ");
		pLog.add(labelLog);
		logCheckbox 		= new Checkbox();
		pLog.add(logCheckbox);
		
		pMain.add(pActions);
		// A blank panel used as a spacer in the second grid row.
		pMain.add(new JPanel());
		pMain.add(pSnmp);
		pMain.add(pCliente);
		pMain.add(pInstall);
		pMain.add(pLog);	
		
		JPanel east = new JPanel();
		east.setBorder(BorderFactory.createEmptyBorder(21, 10, 0, 10));
		east.setLayout(new BoxLayout(east, BoxLayout.Y_AXIS));
		
		logoLabel 			= new JLabel(new ImageIcon(mpsImage));
		logoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		east.add(logoLabel);
		
		
		// The fixed struts of 177 and 37 pixels set the vertical position of the LOG and SALVA
		// buttons next to the form rows; changing them shifts the buttons out of line.
		logoGap = Box.createVerticalStrut(177);
		east.add(logoGap);
		
		logButtonPanel = new JPanel();
		logButtonPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		east.add(logButtonPanel);
		logButtonPanel.setLayout(new GridLayout(0, 1, 0, 0));
		
		logButton = new JButton("LOG");
		logButton.setAlignmentX(0.5f);
		logButtonPanel.add(logButton);
		
		buttonGap = Box.createVerticalStrut(37);
		east.add(buttonGap);
		
		saveButtonPanel = new JPanel();
		east.add(saveButtonPanel);
		saveButtonPanel.setLayout(new GridLayout(0, 1, 0, 0));
		saveButtonPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		
		saveButton = new JButton("SALVA");
		saveButtonPanel.add(saveButton);
		saveButton.setAlignmentX(0.5f);
		
		Container cp 		= getContentPane();
	    cp.setLayout(new BorderLayout(5,5));	    
		cp.add(pMain, BorderLayout.CENTER);
	
		// Added after pMain is placed in the content pane, but it still lands in pMain's seventh
		// grid row.
		statusPanel = new JPanel();
		statusPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		pMain.add(statusPanel);
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
		statusPanel.add(new JLabel("Stato scansione :"));
		
		statusGap = Box.createHorizontalStrut(80);
		statusPanel.add(statusGap);
		scanStatusLabel = new JLabel("");
		statusPanel.add(scanStatusLabel);
		
		cp.add(footerPanel, BorderLayout.SOUTH);
		
		cp.add(east, BorderLayout.EAST);
		

		// A JButton's action command defaults to its text, so actionPerformed dispatches on START,
		// STOP, SALVA and LOG; renaming a button needs the matching string changed there.
		startButton.addActionListener(this);
		stopButton.addActionListener(this);
		saveButton.addActionListener(this);
		logButton.addActionListener(this);
		addWindowListener(this);
		setTitle("Explorer Embedded v. " + AppConfig.version + " - " + AppConfig.buildDate);
		// centerOnScreen uses getWidth and getHeight, so setSize must come before it; here the
		// window is 815x465 when it is centred.
		setSize(815,465);
		setVisible(true);
		setResizable(false);
		centerOnScreen(this);
		
		// The log window is centred once here and again each time LOG shows it, because its size
		// changes then.
		logWindow = new LogWindow();
		logWindow.setVisible(false);
		
		//centraggio finestra di log specifica
		centerOnScreen(logWindow);
	
		// Announces the open UI on the local socket; windowClosing sends the matching false.
		sendCommand("STATUS_UI=true");
	}
	
	/**
	 * Centres the window on the screen device under the mouse pointer, so with several monitors it
	 * opens where the pointer is. Example: a screen at x=1920, width 1920, height 1080, and an
	 * 815x465 window give x=(1920-815)/2+1920=552+1920=2472 and y=(1080-465)/2=307.
	 */
	private static void centerOnScreen(Window window) {
		Rectangle screenRect = MouseInfo.getPointerInfo().getDevice().getDefaultConfiguration().getBounds();
		window.setLocation((screenRect.width-window.getWidth())/2+screenRect.x, (screenRect.height-window.getHeight())/2+screenRect.y);
	}
	
	/**
	 * getResource resolves the name relative to this class's package, so the image files must sit
	 * in that package directory.
	 */
	private BufferedImage loadImage(String imageFileName) throws IOException {
		
		return ImageIO.read(this.getClass().getResource(imageFileName));
	}
		
	/**
	 * The steps run in a fixed order: paths, logging, config, Java lookup, generated files,
	 * LogServer, window, loadData. Any exception that escapes an inner block skips all the
	 * remaining steps, including the window.
	 */
	public static void main(String args[]) {
		
		try {
			
			System.out.println(" ... INIT Explorer Embedded Config  ... ");
			
			// The install directory is the current working directory plus a trailing separator, so
			// the program must be launched from the install directory; the bin and Resources paths
			// are derived from it.
			AppConfig.installDir = new File(".").getCanonicalPath()+ File.separator;
			AppConfig.resourcesDir = AppConfig.installDir + "Resources" + File.separator + "Explorer" + File.separator;
			AppConfig.binDir = AppConfig.installDir + "bin" + File.separator;
						
			// Logging is forced on at INFO before the config is read, so the startup messages
			// below are always written.
			Logger.enabled = true;
			Logger.level = "INFO";
			
			FileManager.initDirectories();
			
			Logger.init();
			Logger.start();		
		
			File configFileHandle = new File(AppConfig.configFile);
			
			// When no config file exists, the defaults from SettingsReset are saved at once, so
			// the later loadData always finds a file to read.
			if (!configFileHandle.exists()) {
				
				Logger.info("FileManager", "config file not set ...");
				SettingsReset stReset = new SettingsReset();
				stReset.resetDefaults();
				AppConfig.saveConfig();
				Logger.info("FileManager", "default config file set");
			}
			else {
				
				Logger.info("FileManager", "Loading settings from configuration file ...");
				AppConfig.loadConfig(); 							
			}
					
			// Starts from the configured javaHome, which is kept whenever the 1.6 lookup fails.
			String javaPath = AppConfig.javaHome;
		
			 // init del path di Java 1.6
			String cmd = "/usr/libexec/java_home -v 1.6";
		    
		    // Runs the macOS java_home tool through bash. Exit code 0 means a 1.6 JVM was found,
		    // and its home path is then the first line of stdout.
		    String[] programAndArgs = {"/bin/bash", "-c", cmd};
		    
			Process javaTestProcess = Runtime.getRuntime().exec(programAndArgs);
						
			int javaCode = javaTestProcess.waitFor();
			
			if ( javaCode == 0 ) {
					
					javaPath = new BufferedReader(new InputStreamReader(javaTestProcess.getInputStream())).readLine();
					Logger.info("EEGuiPanel", "JVM_1.6 Home path set to " + javaPath);
			}
			else {
				Logger.error("EEGuiPanel", "Java v1.6 not found on machine." ,new Exception("JVM_1.6 Home path not found"));
				Logger.warn("EEGuiPanel", "Default Java Home location set to " + javaPath);
							
			}
			 // creazione del plist del launchdaemon di ExplorerE in accordo con la struttura dir
			try {
						
				// Drops the trailing separator added in main, so "/Apps/svc/" becomes "/Apps/svc"
				// and each path below gets exactly one separator.
				String filteredInstallDir = AppConfig.installDir.substring(0, AppConfig.installDir.length()-1);
			    			    
				// Rewritten (not appended) on every launch, so it follows the current install
				// directory and Java path; securedStart.sh copies it into /Library/LaunchDaemons.
				PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(AppConfig.binDir + "it.oberon.eem.plist", false)));
			    	
			    // The daemon runs as root, starts at load and is not kept alive. JAVA_HOME is set
			    // from the lookup above, the wrapper script is the program, and stdout and stderr
			    // go to the service directory.
			    pw.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?> " + "\n" +
			    		"<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"> " + "\n" +
			    		"<plist version=\"1.0\"> " + "\n" +
			    		"<dict> " + "\n" +
			    		"<key>Disabled</key> " + "\n" +
			    		"<false/> " + "\r\n" +
			    		"<key>EnvironmentVariables</key> " + "\n" +
			    		"<dict> " + "\r\n" +
			    		"<key>JAVA_HOME</key> "  + "\n" + 
			    		"<string>" + javaPath + "</string> " + "\n" +
			    		"</dict> " + "\n" +
			    		"<key>Label</key> " + "\n" +
			    		"<string>it.oberon.eem</string> " + "\n" +
			    		"<key>KeepAlive</key> " + "\n" +
			    		"<false/> " + "\n" +
			    		"<key>ProgramArguments</key> " + "\n" +
			    		"<array> " + "\n" +
			    		"<string>" + filteredInstallDir + File.separator + "bin" + File.separator + "launchd_wrapper.sh</string> " + "\n" +
			    		"</array> " + "\n" +
			    		"<key>RunAtLoad</key> " + "\n" +
			    		"<true/> " + "\n" +
			    		"<key>StandardErrorPath</key> " + "\n" +
			    		"<string>" + filteredInstallDir + File.separator + "service" + File.separator + "service.stderr</string> " + "\n" +
			    		"<key>StandardOutPath</key> " + "\n" +
			    		"<string>" + filteredInstallDir + File.separator + "service" + File.separator + "service.stdout</string> " + "\n" +
			    		"<key>WorkingDirectory</key> " + "\n" +
			    		"<string>" + filteredInstallDir + "</string> " + "\n" +
			    		"<key>UserName</key> "  + "\n" + 
			    		"<string>root</string> " + "\n" +
			    		"</dict> " +  "\n" +
			    		"</plist> " 
			    	);		    		    
		    
			    pw.flush();
			    pw.close();
		    					
			} catch (IOException e) {
				// A failure is only logged, and startup goes on to the next generated file.
				Logger.error("FileManager", "IOException" , e);
			}	 
			// creazione wrapper per lancio del launchdaemon di ExplorerE
			try {			
				
				String filteredInstallDir = AppConfig.installDir.substring(0, AppConfig.installDir.length()-1);
			    			    
				// The wrapper empties both service logs and sources stUp.sh with start. It then
				// traps the termination signals to run stUp.sh stop, and polls every 2 seconds
				// with kill -0 on the PID from the pid file, so the wrapper stays alive while the
				// service process lives.
				PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(AppConfig.binDir + "launchd_wrapper.sh", false)));
			    	
			    pw.print(
			    		"#!/bin/bash" + "\n" +
						 
						 "export OBERON_HOME=\"" + filteredInstallDir + "\"" + "\n" +
						 "export OBERON_PID=$OBERON_HOME/service/ExplorerEmbedded.pid" + "\n" +
						 "LOG_OUT=$OBERON_HOME/service/service.stdout" + "\n" +
						 "LOG_ERR=$OBERON_HOME/service/service.stderr" + "\n" +

						 "function shutdown()" + "\n" + 
						 "{" + "\n" +
						 "echo \"\"" + "\n" +
						 "date" + "\n" +
						 "echo \"Shutting down it.oberon.eem\"" + "\n" +
						 "\"$OBERON_HOME/bin/stUp.sh\" stop" + "\n" +
						 "}" + "\n" +

						 "function wait_for_death()" + "\n" + 
						 "{" + "\n" +
						 "echo \"wait_for_death : $1\"" + "\n" +
						 "\twhile /bin/kill -0 $1 2> /dev/null ; do" + "\n" +
						 "sleep 2" + "\n" +
						 "done" + "\n" +
						 "}" + "\n" +

						 "cp /dev/null \"$LOG_OUT\"" + "\n" +
						 "cp /dev/null \"$LOG_ERR\"" + "\n" +
						 "echo \"\"" + "\n" +
						 "echo \"****************** Explorer Embedded Service *******************\"" + "\n" +
						 "date" + "\n" +
						 "echo \"Starting it.oberon.eem\"" + "\n" +
						 ". \"$OBERON_HOME/bin/stUp.sh\" start" + "\n" +

						 "# Allow any signal which would kill a process to stop Tomcat" + "\n" +
						 "trap shutdown HUP INT QUIT ABRT KILL ALRM TERM TSTP" + "\n" +
						 "wait_for_death `cat \"$OBERON_PID\"`"
			    	);		    		    
		    
			    pw.flush();
			    pw.close();
		    
			    File launcherSh = new File(AppConfig.binDir + "launchd_wrapper.sh");
			    
			    // chmod 755 makes the script executable; waiting for chmod ensures the mode is set
			    // before main moves on.
			    if (launcherSh.exists()) {
			    	ProcessBuilder chmod = new ProcessBuilder("chmod","755", AppConfig.binDir + "launchd_wrapper.sh");
			    	Process chmodProcess =  chmod.start();
			    	
			    	    try {
			    	    	chmodProcess.waitFor();
						}
			    	    catch (InterruptedException e) {
			    	    	Logger.error("FileManager", "exception in chmod initLaunchWrapper ", e);
						} 
			    	    				    		
			    }	   	    
			    else {
				Logger.warn("FileManager", "file \"launchd_wrapper.sh\" non creato correttamente");
					
			    }					
								
			} catch (Exception e) {
				Logger.error("FileManager", "IOException" , e);
			}
			// init file .sh dinamico x stop con auth privileges
			try {		    			    
				// The stop script kills the service process by name, then unloads and deletes the
				// installed daemon plist.
				PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(AppConfig.binDir + "securedStop.sh", false)));			    	
			    pw.print("#!/bin/sh " + "\n" + 
			    	 "killall ExplorerE"+ "\n" +
			    	 "launchctl unload -w /Library/LaunchDaemons/it.oberon.eem.plist" + "\n" + 
			    	 "rm -f /Library/LaunchDaemons/it.oberon.eem.plist"
			    	);		    		    
			    pw.flush();
			    pw.close();
			    
			    File securedStopFile = new File(AppConfig.binDir + "securedStop.sh");
			    
			    if (securedStopFile.exists()){
			    	ProcessBuilder chmod = new ProcessBuilder("chmod","755", AppConfig.binDir + "securedStop.sh");
			    	Process chmodProcess =  chmod.start();
			    	    try {
							chmodProcess.waitFor();
						} catch (InterruptedException e) {
							Logger.error("FileManager", "exception in chmod initSstop" , e);
						} 
			    }
			    
			    else {
					Logger.warn("FileManager", "file \"securedStop.sh\" non creato correttamente");
						
				    }					
			    
			} catch (IOException e) {
				Logger.error("FileManager", "IOException" , e);
			}	 	
			// crea il file .sh dinamico per start con auth privileges
			try {		    			    
				// The start script first runs the same stop sequence, so an instance that is
				// already running is replaced. It then copies the fresh plist from bin and loads
				// it, and RunAtLoad starts the service.
				PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(AppConfig.binDir + "securedStart.sh", false)));			    	
			    pw.print("#!/bin/sh " + "\n" + 
			    	 "killall ExplorerE"+ "\n" +
			    	 "launchctl unload -w /Library/LaunchDaemons/it.oberon.eem.plist" + "\n" + 
			    	 "rm -f /Library/LaunchDaemons/it.oberon.eem.plist" + "\n" +
			    	 "cp '" + AppConfig.binDir + "it.oberon.eem.plist' " + "/Library/LaunchDaemons/" + "\n" +
			    	 "launchctl load -w /Library/LaunchDaemons/it.oberon.eem.plist"
			    	);		    		    
			    pw.flush();
			    pw.close();
			    
			    File securedStartFile = new File(AppConfig.binDir + "securedStart.sh");
			    
			    if (securedStartFile.exists()) {
			    	ProcessBuilder chmod = new ProcessBuilder("chmod","755", AppConfig.binDir + "securedStart.sh");
			    	Process chmodProcess =  chmod.start();
			    	
			    	    try {
							chmodProcess.waitFor();
						} catch (InterruptedException e) {
							Logger.error("FileManager", "exception in chmod initsStart ", e);
						} 
			    	    
			    }
			    
			    else {
					Logger.warn("FileManager", "file \"securedStart.sh\" non creato correttamente");
						
				    }					
			    
			} catch (IOException e) {
				Logger.error("FileManager", "IOException" , e);
			}	
			
			// avvio del thread LogServer
			logServer = new LogServer();
			// Started before the window is built; only windowClosing stops it.
			logServer.start();
						
			// Keeps a second call of main from building a second window.
			if (instance == null) {

				
				instance = new EEGuiPanel();			
				
			}
			
			// loadData writes into the widgets and uses instance, so it can run only after the
			// constructor.
			loadData();
	     
		} catch(Exception e) {
			System.err.println( "error during service init from interface");
			e.printStackTrace();

			Logger.error("GUI","Exception " + e.getCause(), e);          }
	}

	
	public void windowOpened(WindowEvent event) {		
	}
	
	/**
	 * Sends STATUS_UI=false, stops the LogServer and ends the JVM; without System.exit a closed
	 * JFrame would only be hidden and the process would keep running.
	 */
	public void windowClosing(WindowEvent event) {
		
		sendCommand("STATUS_UI=false");
		
		logServer.shutdown();
		
		System.out.println("gui panel closing");
		System.exit(0);
	}
	
	public void windowClosed(WindowEvent event) {
	}
	public void windowIconified(WindowEvent event) {
	}
	public void windowDeiconified(WindowEvent event) {
	}
	public void windowActivated(WindowEvent event) {		
	}
	public void windowDeactivated(WindowEvent event) {
	}
	
	/**
	 * Dispatches on the button text. START and STOP set a wait cursor that is reset here only on
	 * failure; on success it stays until loadData runs again.
	 */
	public void actionPerformed(ActionEvent event) {
		
		if (event.getActionCommand().equals("STOP")) {
			
			try {							
				Logger.info("EEGuiPanel","forwarding stop service request");
				
				 instance.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
					// osascript's do shell script with administrator privileges shows the system
					// password dialog and runs securedStop.sh as root; the path is single-quoted
					// so spaces in binDir survive.
					String[] execArray = { "osascript", "-e","do shell script \"sh '" + AppConfig.binDir + "securedStop.sh" + "'\" with administrator privileges" };	
					Process stopProcess =  Runtime.getRuntime().exec(execArray);			
					
					
					// waitFor runs on the event thread, so the window does not repaint until the
					// script ends; a non-zero exit, for instance a cancelled password dialog, is
					// turned into an exception that is logged and resets the cursor.
					if ( stopProcess.waitFor() != 0 ) {
						throw new Exception ("cannot stop service");
					}
					
								
			} catch (IOException e) {
				Logger.error("EEGuiPanel"," STOP IOException", e);
				
				 instance.setCursor(Cursor.getDefaultCursor());			
			} catch (InterruptedException e) {
				Logger.error("EEGuiPanel"," InterruptedException STOP ", e);
				
				 instance.setCursor(Cursor.getDefaultCursor());			
			} catch (Exception e) {
				Logger.error("EEGuiPanel"," Exception STOP ", e);
				
				 instance.setCursor(Cursor.getDefaultCursor());			
			}
		}
		else if (event.getActionCommand().equals("START")) {		
						
			try {							
				Logger.info("EEGuiPanel","forwarding start service request");
				
				instance.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));						
				
				// Same mechanism as STOP, running securedStart.sh instead.
				String[] execArray = { "osascript", "-e","do shell script \"sh '" + AppConfig.binDir + "securedStart.sh" + "'\" with administrator privileges" };	
				Process startProcess = Runtime.getRuntime().exec(execArray);
					
				
				
				if ( startProcess.waitFor() != 0 ) {
					throw new Exception ("cannot start service");
				}
					
											
			}
			catch (IOException e) {
				Logger.error("EEGuiPanel", "START IOException", e);				
				
				 instance.setCursor(Cursor.getDefaultCursor());
			}
			catch (InterruptedException e) {
				Logger.error("EEGuiPanel"," InterruptedException START ", e);
				
				 instance.setCursor(Cursor.getDefaultCursor());			
			}
			catch (Exception e) {
				Logger.error("EEGuiPanel"," Exception START ", e);
				
				 instance.setCursor(Cursor.getDefaultCursor());			
			}

		}	
		else if (event.getActionCommand().equals("SALVA")) {
	
			// Starts at 1 and is set to 0 by either empty field; both fields are always checked,
			// so both warnings can show at once.
			int check = 1;
			
			// Only a completely empty field fails; a field of spaces passes.
			if (communityField.getText().equals("")){
				
				check = 0;
				communityLabel.setForeground(Color.decode("#FF0000"));
				communityWarning.setVisible(true);
			}
			else {
				
				communityLabel.setForeground(Color.black);
				communityWarning.setVisible(false);
			}
			
			if (customerCodeField.getText().equals("")){
				
				check = 0;
				customerCodeLabel.setForeground(Color.decode("#FF0000"));
				customerCodeWarning.setVisible(true);
			}
			else {

				customerCodeLabel.setForeground(Color.black);
				customerCodeWarning.setVisible(false);
			}
			
			if (check != 0) {
				
				// Shown in orange while registration is pending; loadData later replaces it with
				// the registered or unregistered text.
				installStatusField.setText("registrazione in corso...");
				installStatusField.setForeground(Color.decode("#FFBE4D"));
				
				scanStatusLabel.setText("");
				
				// Locks the form while the submission is pending; loadData unlocks it again if
				// STARTED is TRUE.
				setFieldsEnabled(false);
							
				String communityText = communityField.getText();			
				String customerCodeText = customerCodeField.getText();			
				boolean logState = logCheckbox.getState();
		
				try {
					// Only three keys are overwritten, so other keys such as CONFIG_STATUS and
					// STARTED keep their values on disk.
					Properties props = FileManager.loadProperties(AppConfig.configFile); 
					
					props.setProperty("COMMUNITY", communityText);
					props.setProperty("USER_CODE", customerCodeText);
					// Stored as "true" or "false", the form loadData compares against.
					props.setProperty("LOG_ENABLED", "" + logState); 
					
					FileManager.saveProperties(props, AppConfig.configFile);;
					
					// Sent only after a successful save, so the listener finds the new values in
					// the file; no reply is read.
					sendCommand("SUBMIT");
					
				} 
				catch (Exception e) {
				
					// loadData restores the on-disk state, button states and cursor, and then the
					// typed values are put back so the user can retry without retyping.
					Logger.error("EEGuiPanel", "saveConfig Exception", e);
					loadData();
					communityField.setText(communityText);
					customerCodeField.setText(customerCodeText);
					logCheckbox.setState(logState);
					return;
				}
				
				 // Set after a successful save. loadData is what resets it.
				 instance.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
		}	
		else if (event.getActionCommand().equals("LOG")) {
			
			// Filters the log window to INFO and sets its size before it is centred, because
			// centerOnScreen reads the current size.
			logWindow.showLevel(LogLevel.INFO);
			logWindow.setSize(800,500);
			
			//centraggio finestra di log specifica
			centerOnScreen(logWindow);
			
			logWindow.setVisible(true);
		}
    }


	private static void sendCommand(String command) {

		Socket clientSock = null;
		PrintWriter pWriter = null;
			
		try {	
			clientSock = new Socket("127.0.0.1", 30007);		
		
			pWriter = new PrintWriter(clientSock.getOutputStream(), true); 		
			// No line terminator is added; the command ends where the connection closes.
			pWriter.write(command);				
			pWriter.flush();
			
		} catch (UnknownHostException e) {
			
		} catch (IOException e) {
			
		} finally {
			if (pWriter != null) {
				pWriter.close();
			}
		}
		
	}
	
	 /**
	  * Reads the config file into the static fields and then into the widgets: texts, log
	  * checkbox, registration status and button states. It also resets the wait cursor, so this is
	  * where a pending START, STOP or SALVA visibly finishes.
	  */
	 public static void loadData(){
	    	
	    	// Fixed slots: 0 community, 1 user code, 2 log flag, 3 config status, 4 started.
	    	String[] dataValue = new String[5];
	    	
	    	try {
			
				Properties props = FileManager.loadProperties(AppConfig.configFile);
				
				userCode = props.getProperty("USER_CODE");
				configStatus = props.getProperty("CONFIG_STATUS");	
				community = props.getProperty("COMMUNITY");
				logEnabled = props.getProperty("LOG_ENABLED");
				started = props.getProperty("STARTED");
				
		    	dataValue[0] = community;
		    	dataValue[1] = userCode;
		    	dataValue[2] = logEnabled;
		    	dataValue[3] = configStatus;
		    	dataValue[4] = started;
	    	
	    	
		    	instance.setCursor(Cursor.getDefaultCursor());
		    	
		    	communityField.setText(dataValue[0]);
				customerCodeField.setText(dataValue[1]);
				
				// Case-sensitive match on lowercase "true"; any other value, including a missing
				// key, leaves the checkbox off.
				if ("true".equals(dataValue[2]))
					logCheckbox.setState(true);
				else 
					logCheckbox.setState(false);
				
				// CONFIG_STATUS and STARTED are compared with uppercase "TRUE", unlike
				// LOG_ENABLED, and both keys are expected to be present in the file.
				if (dataValue[3].equals("TRUE")) {
								
					installStatusField.setText("dispositivo registrato");
					installStatusField.setForeground(Color.decode("#00BB00"));
					
					scanStatusLabel.setText("");
				}
				else {
					
					installStatusField.setText("dispositivo non registrato");
					installStatusField.setForeground(Color.decode("#DD0000"));
					
					scanStatusLabel.setText("");
				}
				
				// Running service: START is off and STOP on, and the form is editable. Stopped:
				// the reverse, and the form is locked, so the config can only be changed while the
				// service runs.
				if (dataValue[4].equals("TRUE")) {				
						
						startButton.setEnabled(false);
						stopButton.setEnabled(true);
						
						saveButton.setEnabled(true);
						logCheckbox.setEnabled(true);
						
						communityField.setEditable(true);
						customerCodeField.setEditable(true);
						
						communityField.setBackground(Color.white);
						customerCodeField.setBackground(Color.white);
						
						communityField.setForeground(Color.black);
						customerCodeField.setForeground(Color.black);
						
						// Re-announces the open UI each time the running state is loaded.
						sendCommand("STATUS_UI=true");		
				}
				else {

						startButton.setEnabled(true);
						stopButton.setEnabled(false);
						
						saveButton.setEnabled(false);
						logCheckbox.setEnabled(false);
						
						communityField.setEditable(false);
						customerCodeField.setEditable(false);				
						
						communityField.setBackground(Color.decode("#E7E7E7"));
						customerCodeField.setBackground(Color.decode("#E7E7E7"));				
						
						communityField.setForeground(Color.gray);
						customerCodeField.setForeground(Color.gray);
				}
				
			} catch (IOException e) {
				Logger.error("EEGuiPanel", "loadData IOException", e);
			}
			
		}
	 
	 /**
	  * Applies the same locked or editable styling as loadData but leaves START and STOP alone;
	  * SALVA calls it with false while a submission is pending.
	  */
	 public static void setFieldsEnabled(boolean flag) {
		 
		 if (flag) {
				saveButton.setEnabled(true);
				logCheckbox.setEnabled(true);
				
				// jtextfield setta anche il Background a seconda
				communityField.setEditable(true);
				customerCodeField.setEditable(true);
				
				communityField.setBackground(Color.white);
				customerCodeField.setBackground(Color.white);
				
				communityField.setForeground(Color.black);
				customerCodeField.setForeground(Color.black);
				
		 }
		 else {
				saveButton.setEnabled(false);
				logCheckbox.setEnabled(false);
				
				communityField.setEditable(false);
				customerCodeField.setEditable(false);				
				
				communityField.setBackground(Color.decode("#E7E7E7"));
				customerCodeField.setBackground(Color.decode("#E7E7E7"));				
				
				communityField.setForeground(Color.gray);
				customerCodeField.setForeground(Color.gray);			
		 }
	 }
    
}
