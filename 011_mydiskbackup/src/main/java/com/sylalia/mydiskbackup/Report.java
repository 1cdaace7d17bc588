package com.sylalia.mydiskbackup;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * Object that handle the report that will be shown when a job is finished.
 * 
 */
public class Report 
	extends 
		JFrame
	implements
		ActionListener 
{
	/**
	 * Fixed serial id for this Swing frame.
	 */
	static final long serialVersionUID = 112358L;
	int changedFiles, addedFiles, createdDirectories, unchangedFiles, errors;
	Vector<String> log;
	JTextArea textArean;
	private JButton fullReport;
	private JLabel headLabel1;
	Container c;
	JScrollPane scrollPane;

	public Report() {
		
		changedFiles = 0;
		addedFiles = 0;
		createdDirectories = 0;
		unchangedFiles = 0;
		errors = 0;

		textArean = new JTextArea();
		scrollPane = new JScrollPane(textArean);

		headLabel1 = new JLabel("Report");

		fullReport = new JButton("View full report");

		c = getContentPane();

		// Null layout: every component is placed by the setBounds calls below, so any new
		// component needs its own bounds.
		c.setLayout(null);

		setSize(600, 400);
		setBackground(new Color(167, 167, 167));
		setTitle("Report");

		c.add(headLabel1);
		headLabel1.setBounds(10, 10, 150, 20);

		// One line per event, in call order; it is shown only when the full report is requested.
		log = new Vector<String>();

		c.add(fullReport);
		fullReport.setBounds(170, 0, 150, 20);
		fullReport.addActionListener(this);

		c.add(scrollPane);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setBounds(10, 40, 570, 250);

	}

	/**
	 * Needs to be called once the report has been filled.
	 */
	public void view() {
		textArean.append("Changed files: " + changedFiles + "\n");
		textArean.append("Added files: " + addedFiles + "\n");
		textArean.append("Created directories: " + createdDirectories + "\n");
		textArean.append("Unchanged files: " + unchangedFiles + "\n");
		textArean.append("Errors: " + errors + "\n\n");
		setVisible(true);
	}

	/**
	 * Print the "full report"
	 */
	public void showFullReport() {
		// The log lines are appended after whatever summary is already in the text area.
		for (int i = 0; i < log.size(); i++) {
			textArean.append(log.elementAt(i) + "\n");
		}
	}

	/**
	 * Called when a file was changed on the server
	 * 
	 * @param filePath
	 */
	public void fileChanged(String filePath) {
		log.add(filePath + " was changed.");
		changedFiles++;
	}

	/**
	 * Called when a file was added on the server
	 * 
	 * @param filePath
	 */
	public void fileAdded(String filePath) {
		log.add(filePath + " was added.");
		addedFiles++;
	}

	/**
	 * Called when a file was changed on the server
	 * 
	 * @param filePath
	 * @param theChangedFile
	 */
	public void fileChanged(String filePath, File theChangedFile) {
		log.add(filePath + " was changed.");
		changedFiles++;
	}

	/**
	 * Called when a file was added on the server
	 * 
	 * @param filePath
	 * @param theChangedFile
	 */
	public void fileAdded(String filePath, File theChangedFile) {
		log.add(filePath + " was added.");
		addedFiles++;
	}

	/**
	 * Called when a directory was created on the server
	 * 
	 * @param filePath
	 */
	public void directoryCreated(String filePath) {
		log.add(filePath + " was created.");
		createdDirectories++;
	}

	/**
	 * Called when a file was unchanged
	 * 
	 * @param filePath
	 */
	public void unchangedFile(String filePath) {
		log.add(filePath + " was unchanged.");
		unchangedFiles++;
	}

	/**
	 * Called when an error is thrown
	 * 
	 * @param filePath
	 */
	public void error(String filePath) {
		log.add("Error with " + filePath);
		errors++;
	}
	
	public void genericMessage(String message) {
		;
	}

	public void done() {
		;
	}
	
	public void failed() {
		;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == fullReport) {
			showFullReport();
			// Removing the listener stops later clicks from appending the log a second time.
			fullReport.removeActionListener(this);
		}
	}
}
