/*
 * A resizable frame that shows one log file at a time. The user can switch between the INFO, WARN
 * and ERROR logs in the resources log directory and the service's stdout file in the install
 * directory. Every toolbar button, REFRESH included, goes through actionPerformed into showLevel.
 * showLevel disables the button of the level shown, records that level in currentLevel and loads
 * the file into a read-only editor pane. componentResized keeps the frame at least 800 by 500.
 */
package it.oberon.eem.gui;

import it.oberon.eem.AppConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")

public final class LogWindow extends JFrame implements
				ActionListener,
				ComponentListener,
				WindowListener {

	private JEditorPane logPane;
	private JButton infoButton;
	private JButton warnButton;
	private JButton errorButton;
	private JButton serviceButton;
	private JButton refreshButton;

	/**
	 * The level last shown, which REFRESH reloads.
	 */
	private LogLevel currentLevel;


	public LogWindow() {
		getContentPane().setMinimumSize(new Dimension(800, 500));
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		getContentPane().add(toolBar, BorderLayout.NORTH);
		
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		toolBar.add(panel);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		infoButton = new JButton("INFO");
		panel.add(infoButton);
		
		panel.add(Box.createHorizontalStrut(20));
		
		warnButton = new JButton("WARN");
		panel.add(warnButton);
		
		panel.add(Box.createHorizontalStrut(20));
		
		errorButton = new JButton("ERROR");
		panel.add(errorButton);

		panel.add(Box.createHorizontalStrut(60));

		serviceButton = new JButton("SERVICE");
		panel.add(serviceButton);
		
		JPanel refreshPanel = new JPanel();
		refreshPanel.setOpaque(false);
		refreshPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		toolBar.add(refreshPanel);
		refreshPanel.setLayout(new BorderLayout(0, 0));

		refreshButton = new JButton("REFRESH");
		refreshButton.setOpaque(false);
		refreshButton.setHorizontalAlignment(SwingConstants.RIGHT);
		refreshPanel.add(refreshButton, BorderLayout.EAST);

		logPane = new JEditorPane();
		logPane.setEditable(false);
		logPane.setText("898989");
		JScrollPane scrollPane = new JScrollPane(logPane);
		scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		infoButton.addActionListener(this);
		warnButton.addActionListener(this);
		errorButton.addActionListener(this);
		serviceButton.addActionListener(this);
		refreshButton.addActionListener(this);

		this.setSize(800, 500);
		// Only the component listener is registered here, and the minimum-size guard in
		// componentResized depends on it.
		this.addComponentListener(this);
		
		getContentPane().add(scrollPane);
		this.setResizable(true);
	}


	public final void showLevel(LogLevel logLevel) {
		String logPath = "";

		// All buttons are re-enabled first, so afterwards only the button of the level being shown
		// is disabled.
		infoButton.setEnabled(true);
		warnButton.setEnabled(true);
		errorButton.setEnabled(true);
		serviceButton.setEnabled(true);

		switch (logLevel) {
			case INFO:
				infoButton.setEnabled(false);
				currentLevel = logLevel;
				// INFO, WARN and ERROR read LEVEL.log from the log subdirectory of resourcesDir,
				// the same directory FileManager creates. SERVICE reads service/service.stdout
				// under installDir.
				logPath = AppConfig.resourcesDir + "log" + File.separator + "INFO.log";
				setTitle("INFO");
				break;
			case WARN:
				warnButton.setEnabled(false);
				currentLevel = logLevel;
				logPath = AppConfig.resourcesDir + "log" + File.separator + "WARN.log";
				setTitle("WARN");
				break;
			case ERROR:
				errorButton.setEnabled(false);
				currentLevel = logLevel;
				logPath = AppConfig.resourcesDir + "log" + File.separator + "ERROR.log";
				setTitle("ERROR");
				break;
			case SERVICE:
				serviceButton.setEnabled(false);
				currentLevel = logLevel;
				logPath = AppConfig.installDir + "service" + File.separator + "service.stdout";
				setTitle("SERVICE");
				break;
		}

		File log = new File(logPath);
		try {
			// JEditorPane.setPage skips loading when the URL equals the document's stream
			// property. Clearing it forces the same file to be read again on REFRESH.
			logPane.getDocument().putProperty("stream",null);
			logPane.setPage(log.toURI().toURL());
			// Placing the caret at the end scrolls the view to the newest lines.
			logPane.setCaretPosition(logPane.getDocument().getLength());
		} catch (Exception e) {
			// Any failure, whether a missing file or a URL or load error, replaces the content
			// with this message.
			logPane.setText("File not found.");
		}
	}

	@Override
	public final void windowOpened(WindowEvent windowEvent) {}

	@Override
	public final void windowClosing(WindowEvent windowEvent) {}

	@Override
	public final void windowClosed(WindowEvent windowEvent) {
		this.setVisible(false);
	}

	@Override
	public final void windowIconified(WindowEvent windowEvent) {}

	@Override
	public final void windowDeiconified(WindowEvent windowEvent) {}

	@Override
	public final void windowActivated(WindowEvent windowEvent) {}

	@Override
	public final void windowDeactivated(WindowEvent windowEvent) {}

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
        // A JButton's action command defaults to its label, so these strings must match the labels
        // given in the constructor.
        if (actionEvent.getActionCommand().equals("INFO"))
        	showLevel(LogLevel.INFO);
        else if (actionEvent.getActionCommand().equals("WARN"))
        	showLevel(LogLevel.WARN);
        else if (actionEvent.getActionCommand().equals("ERROR"))
        	showLevel(LogLevel.ERROR);
        else if (actionEvent.getActionCommand().equals("SERVICE"))
            showLevel(LogLevel.SERVICE);
        else if (actionEvent.getActionCommand().equals("REFRESH"))
        	showLevel(currentLevel);
	}

	@Override
	public final void componentResized(ComponentEvent componentEvent) {
		
		// Check bounds
		int newWidth = this.getWidth();
		// Each dimension is raised on its own. A resize to 600 by 700 becomes 800 by 700, and
		// setSize is called only when a value was raised.
		int newHeight = this.getHeight();
		boolean changed = false;
		if (newWidth < 800) {
			newWidth = 800;
			changed = true;
		}
		if (newHeight < 500) {
			newHeight = 500;
			changed = true;
		}
		if (changed)
			this.setSize(newWidth, newHeight);
	}

	@Override
	public final void componentMoved(ComponentEvent componentEvent) {}

	@Override
	public final void componentShown(ComponentEvent componentEvent) {}

	@Override
	public final void componentHidden(ComponentEvent componentEvent) {}
}
