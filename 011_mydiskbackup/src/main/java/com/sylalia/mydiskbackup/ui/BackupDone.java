/*
 * Shows a modeless result dialog after a backup. The success flag picks one of two four-line
 * messages. One button opens the service's information page in the system browser, and the other
 * hides the dialog. The dialog listens to both buttons itself, and actionPerformed tells them
 * apart by event source.
 */
package com.sylalia.mydiskbackup.ui;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * A class that  displays the result of the backup
 *
 */
public class BackupDone extends JDialog implements ActionListener{
	private JLabel[] labels = new JLabel[4];
	private JButton closeButton;
	private JButton infoButton;
	private Container c;
	private int windowWidth = 460;
	private int windowHeight = 215;

	public BackupDone(boolean success, JFrame parent){
		super(parent);
		
		//Set layout
		c = getContentPane();
		c.setLayout(null);

		//Set icons
		URL utilURL =getClass().getResource("/media/icon.PNG");
		ImageIcon img = new ImageIcon(utilURL);
		this.setIconImage(img.getImage());

		//Set window size and placement
		this.setSize(windowWidth, windowHeight);
		this.setTitle("");
		this.setLocationRelativeTo(null);

		//Fix window size
		this.setResizable(false);
		
		
		// Both branches fill all four slots, so the setBounds and add calls below never meet a
		// null entry.
		if(success){
			labels[0] = new JLabel("Backup completed!");
			labels[1] = new JLabel("Your files are now copied to 'backup' on your myDisk-account.");
			labels[2] = new JLabel("Read Info on myDisk to see how to schedule the startup of this");
			labels[3] = new JLabel("program for frequent backup.");
		}else{
			labels[0] = new JLabel("Backup Failed!");
			labels[1] = new JLabel("MyDiskBackup was not able to copy one or more files to myDisk.");
			labels[2] = new JLabel("Try to run the backup again. If the problems remains read Info");
			labels[3] = new JLabel("on myDisk for troubleshooting");
		}
		labels[0].setBounds(0, 30, windowWidth, 20);
		labels[1].setBounds(0, 60, windowWidth, 20);
		labels[2].setBounds(0, 80, windowWidth, 20);
		labels[3].setBounds(0, 100, windowWidth, 20);

		labels[0].setHorizontalAlignment(JLabel.CENTER);
		labels[1].setHorizontalAlignment(JLabel.CENTER);
		labels[2].setHorizontalAlignment(JLabel.CENTER);
		labels[3].setHorizontalAlignment(JLabel.CENTER);


		// Derives the bold heading from the label's default font, so family and size stay as the
		// look and feel sets them.
		Font f = labels[0].getFont();
		f = f.deriveFont(Font.BOLD);
		labels[0].setFont(f);

		c.add(labels[0]);
		c.add(labels[1]);
		c.add(labels[2]);
		c.add(labels[3]);
		closeButton = new JButton("Close Window");
		// Both 120-wide buttons sit symmetrically about the center at 230: the info button spans
		// 70 to 190 and the close button 270 to 390, leaving 40 pixels on each side of the center.
		closeButton.setBounds(windowWidth/2+40, 140, 120, 20);
		closeButton.addActionListener(this);
		c.add(closeButton);

		infoButton = new JButton("myDisk Info");
		infoButton.setBounds(windowWidth/2-160, 140, 120, 20);
		infoButton.addActionListener(this);
		c.add(infoButton);

		this.setVisible(true);
	}
	
	/**
	 * Picks a browser launcher from the lower-cased os.name: a "windows" prefix uses cmd's start,
	 * exactly "mac os x" uses open, and anything containing "linux" uses xdg-open. Any other
	 * system does nothing. Launch failures are caught, so the dialog stays usable when no launcher
	 * exists.
	 */
	public void gotoInfo(){
		String os = System.getProperty("os.name").toLowerCase();
		System.out.println(os);
		if(os.startsWith("windows")){
			System.out.println("xp or vista");
			String command = "cmd /c start https://backupservice.example/web/main.php?show=info&goto=backup_windows";
			try{
				Runtime.getRuntime().exec(command);
			}catch(IOException ioe){System.out.println("exc");}
		}else if(os.equals("mac os x")){
			try{
				Runtime.getRuntime().exec("open https://backupservice.example/web/main.php?show=info&goto=backup_mac");
			}catch(IOException e){}
		}else if(os.contains("linux")){
			try{
				Runtime.getRuntime().exec("xdg-open https://backupservice.example/web/main.php?show=info");
			}catch(IOException e){}
		}
	}

	public void mouseReleased(MouseEvent me){
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == infoButton){
			gotoInfo();
			
		}
		
		// Only hides the dialog. The two checks are independent, so each event is matched against
		// both buttons.
		if(e.getSource() == closeButton) this.setVisible(false);
		
	}
	
	/**
	 * Test-method
	 * @param args
	 */
	public static void main(String[] args) {
		new BackupDone(true,new JFrame());
	}

}
