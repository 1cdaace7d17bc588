/*
 * Builds the legend as a vertical stack of rows: checkmark-style buttons for primary data,
 * annotations, pivot data and analysis results, plus icon-only Analyze and Visualize buttons, each
 * with an image label beside it. Each data button is tied to one PathSetting singleton. A click
 * runs a chooser action and a drop goes through that button's own drop listener, so both routes
 * end by setting the same path. Fixed-size fillers, worked out from the buttons' minimum sizes,
 * line the rows up in columns. generateAnnotations lets other code press the expander button.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ENViz;
import com.telvizo.labs.enviz.ui.model.EnrichmentInputPath;
import com.telvizo.labs.enviz.ui.model.DataInputPath;
import com.telvizo.labs.enviz.ui.model.PathSetting;
import com.telvizo.labs.enviz.ui.model.SampleInputPath;
import com.telvizo.labs.enviz.ui.model.LogOutputPath;
import com.telvizo.labs.lsiutils.StringUtil;
import com.telvizo.labs.lsiutils.gui.MiscGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InteractiveLegendPanel extends JPanel
{

	private static final long serialVersionUID = 3681804515671183923L;

	/**
	 * Kept so that generateAnnotations can click it later; it is set in the constructor.
	 */
	private ExpanderButton expanderButton;

	/**
	 * Text color of the data buttons; lightBlue below is this color brightened three times.
	 */
	private static final Color darkBlue = new Color(0x17, 0x37, 0x5e);

	/**
	 * Text color of the analysis results button; lightRed is this color brightened twice.
	 */
	private static final Color darkRed = new Color(0x95, 0x37, 0x35);
	private static final Color lightBlue = darkBlue.brighter().brighter().brighter();
	private static final Color lightRed = darkRed.brighter().brighter();
	private static final Color highlightBlue = new Color(0x61, 0xd5, 0xf9);
	private static final Color highlightColor = highlightBlue;
	private static final Color white = Color.white;
	private EnvizControlPanel controlPanel;

	/**
	 * Create a new InteractiveLegend JPanel.
	 * Includes Primary Data, Annotations, and Pivot Data sections. Also
	 * provides a section for the Analysis Results button.
	 */
	public InteractiveLegendPanel(EnvizControlPanel controlPanel)
	{
		this.controlPanel = controlPanel;
		
		Font font = createFont("Verdana");
		
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		JPanel mainButtonPanel = new JPanel();
		mainButtonPanel.setLayout(new BoxLayout(mainButtonPanel, BoxLayout.X_AXIS));

		// Primary data and annotations share a height of 78 so the top row is even; only their
		// widths differ.
		Dimension primaryButtonSize = new Dimension(59, 78);
		JButton primaryDataButton = createButton("Primary\nData", primaryButtonSize, new ImportPrimaryDataAction(controlPanel),
				"Click to set primary data file.",
				new PrimaryDataDropListener(this), EnrichmentInputPath.INSTANCE,
				darkBlue, white, highlightBlue, lightBlue, highlightColor,
				font, 0);
		primaryDataButton.setAlignmentY(TOP_ALIGNMENT);

		Dimension annotationsButtonSize = new Dimension(77, 78);
		JButton annotationsButton = createButton("Annotations", annotationsButtonSize, new ImportAnnotationsAction(controlPanel),
				"Click to set annotations data file.",
				new AnnotationsDropListener(this), DataInputPath.INSTANCE,
				darkBlue, white, highlightBlue, lightBlue, highlightColor,
				font, 0);

		annotationsButton.addMouseListener(new PopupMouseAdapter(this, controlPanel));
		
		annotationsButton.setAlignmentY(TOP_ALIGNMENT);

		expanderButton = new ExpanderButton(this, "Generate an annotations file.");
		
		expanderButton.setAlignmentY(TOP_ALIGNMENT);
		expanderButton.addActionListener(new GenerateAnnotationsAction(this, controlPanel));

		// A filler as wide as the expander button sits at the left end, matching the expander at
		// the right end of the same row.
		Dimension fillerSize = new Dimension((int) expanderButton.getMinimumSize().getWidth(),1);
		mainButtonPanel.add(new Box.Filler(fillerSize, fillerSize, fillerSize));

		mainButtonPanel.add(primaryDataButton);
		mainButtonPanel.add(Box.createHorizontalStrut(10));
		mainButtonPanel.add(annotationsButton);

		mainButtonPanel.add(expanderButton);

		JPanel pivotButtonPanel = new JPanel();
		pivotButtonPanel.setLayout(new BoxLayout(pivotButtonPanel, BoxLayout.X_AXIS));

		Dimension pivotButtonsize = new Dimension(59, 54);
		JButton pivotButton = createButton("Pivot\nData", pivotButtonsize, new ImportPivotDataAction(controlPanel),
				"Click to set pivot data file.", new PivotDataDropListener(this),
				SampleInputPath.INSTANCE, 
				darkBlue, white, highlightBlue, lightBlue, highlightColor,
				font, 5);

		pivotButtonPanel.add(pivotButton);
		pivotButtonPanel.add(Box.createHorizontalStrut(10));

		// fillerWidth adds the pivot button, the 10-pixel strut and this filler, and the Analyze
		// and Visualize rows are padded up to it. If the minimum widths match the 59 and 77 sizes
		// given, it comes to 59 + 10 + 77 = 146.
		fillerSize = new Dimension(annotationsButton.getMinimumSize().width, pivotButton.getMinimumSize().height);
		pivotButtonPanel.add(new Box.Filler(fillerSize, fillerSize, fillerSize));
		int fillerWidth = pivotButton.getMinimumSize().width + 10 + fillerSize.width;

		JPanel analyzePanel = new JPanel();
		analyzePanel.setLayout(new BoxLayout(analyzePanel, BoxLayout.X_AXIS));

		// icon-only analyze button
		ImageIcon buttonIcon = MiscGUI.loadImageIcon("AnalyzeArrow.png", null, "images/", ENViz.class);
		AnalyzeAction.INSTANCE.putValue("SmallIcon", buttonIcon);
		JButton analyzeButton = createActionButton(AnalyzeAction.INSTANCE);
		analyzeButton.setText(null);
		JLabel analyzeLabel = createIconLabel("Analyze.png");
		// Places the Analyze button so that its center lies half the 10-pixel strut beyond the
		// primary button's width.
		JComponent filler = createSpacer(analyzeButton, primaryDataButton, 10);
		analyzePanel.add(filler);
		analyzePanel.add(analyzeButton);
		analyzePanel.add(analyzeLabel);
		// Pads the row up to fillerWidth by taking off what is already drawn: with fillerWidth 146
		// and 44 + 30 + 50 drawn, the pad is 22 pixels.
		analyzePanel.add(createHorizontalSpacer(fillerWidth, filler.getMinimumSize().width
				+ analyzeButton.getMinimumSize().width + analyzeLabel.getMinimumSize().width));

		JPanel pivotResultsPanel = new JPanel();
		pivotResultsPanel.setLayout(new BoxLayout(pivotResultsPanel, BoxLayout.X_AXIS));


		// The analysis results button is a fixed 150 by 25 and uses the red color pair so it
		// stands apart from the input buttons.
		Dimension analysisButtonsize = new Dimension(150,25);
		JButton assignPivotResultsButton = 
				createButton("Analysis Results", analysisButtonsize, new SaveAnalysisResultsAction(controlPanel),
						"Click to set analysis results to analyze & visualize.",
						new AnalysisResultsDropListener(this),
						LogOutputPath.INSTANCE,
						darkRed, white, highlightBlue, lightRed, highlightColor, font, 0);
		pivotResultsPanel.add(assignPivotResultsButton);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		// icon-only visualize button
		buttonIcon = MiscGUI.loadImageIcon("VisualizeArrow.png", null, "images/", ENViz.class);
		VisualizeAction.INSTANCE.putValue("SmallIcon", buttonIcon);
		JButton visualizeButton = createActionButton(VisualizeAction.INSTANCE);
		visualizeButton.setText(null);
		JLabel visualizeLabel = createIconLabel("Visualize.png");
		filler = createSpacer(visualizeButton, primaryDataButton, 10);
		buttonPanel.add(filler);
		buttonPanel.add(visualizeButton);
		buttonPanel.add(visualizeLabel);
		buttonPanel.add(createHorizontalSpacer(fillerWidth, filler.getMinimumSize().width
				+ visualizeButton.getMinimumSize().width + visualizeLabel.getMinimumSize().width));

		// Rows are stacked top to bottom, with 10 pixels under the first row and 5 between the
		// others.
		this.add(mainButtonPanel);
		this.add(Box.createVerticalStrut(10));

		this.add(pivotButtonPanel);
		this.add(Box.createVerticalStrut(5));

		this.add(analyzePanel);
		this.add(Box.createVerticalStrut(5));

		this.add(pivotResultsPanel);
		this.add(Box.createVerticalStrut(5));
		this.add(buttonPanel);
	}
	
	/**
	 * Fires a click on the expander, which runs the GenerateAnnotationsAction added in the
	 * constructor; it does nothing if the expander was never created.
	 */
	public final void generateAnnotations() {
		if (expanderButton != null) {
			expanderButton.doClick();
		}
	}
	
	/**
	 * Uses bold 10-point in the named family when it is installed, otherwise bold 10-point
	 * SansSerif, a logical font that Java always maps.
	 */
	private Font createFont(String fontName) {
		Font font = null;
		if (isFontAvailable(fontName)) {
			font = new Font(fontName, Font.BOLD, 10);
		} else {
			font = new Font("SansSerif", Font.BOLD, 10);
		}
		return font;
	}
	
	/**
	 * A linear scan over every installed font family name, compared through
	 * StringUtil.stringEqual.
	 */
	private boolean isFontAvailable(String fontName) {
		GraphicsEnvironment env = 
				GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fontNames = env.getAvailableFontFamilyNames();
		for (String name : fontNames) {
			if (StringUtil.stringEqual(fontName, name, false)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Wires one data button: the styled look, the click action, the tooltip and a DropTarget for
	 * copy drops. The DropTarget is not kept in a field, because its constructor attaches it to
	 * the button.
	 */
	private JButton createButton(String text, Dimension size,
			ActionListener listener, String toolTip,
			DropTargetListener dropListener, PathSetting toggled,
			Color textColor, Color foreground, Color color1, Color color2,
			Color color3, Font font, int wrapLength) {
		JButton button = createStyledButton(text, size, toggled,
				textColor, foreground, color1, color2, color3, font,
				wrapLength);
		button.addActionListener(listener);
		button.setToolTipText(toolTip);
		new DropTarget(button, DnDConstants.ACTION_COPY, dropListener);
		return button;
	}
	
	/**
	 * Clears the margin, border, focus ring and content fill so that only the action's icon is
	 * painted.
	 */
	private JButton createActionButton(Action action) {
		JButton button = new JButton(action);

		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorder(BorderFactory.createEmptyBorder());
		
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setContentAreaFilled(false);
		return button;
	}
	
	/**
	 * Returns a CheckmarkButton bound to the PathSetting, with a painted border and no content
	 * fill.
	 */
	private JButton createStyledButton(String text, Dimension size,
			PathSetting toggled, Color textColor, Color foreground,
			Color color1, Color color2, Color color3, Font font, int wrapLength) {

		CheckmarkButton button = new CheckmarkButton(text, size, toggled,
				textColor, foreground, color1, color2, color3, font,
				wrapLength);

		button.setBorderPainted(true);
		button.setFocusPainted(false);
		button.setContentAreaFilled(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.updateBorder(button, false);
		return button;
	}
	
	private JLabel createIconLabel(String resourceName) {
		ImageIcon icon = MiscGUI.loadImageIcon(resourceName, null, "images/", ENViz.class);
		return new JLabel(icon);
	}
	
	/**
	 * Each of the minimum, preferred and maximum widths is right's width plus half the offset
	 * minus half of left's width, and the height is left's. With right 59 wide, offset 10 and left
	 * 40 wide, that gives 59 + 5 - 20 = 44, which puts left's center at 64 from the row start.
	 */
	private JComponent createSpacer(AbstractButton left, AbstractButton right,
			int rightOffset) {
		JComponent filler = new Box.Filler(new Dimension(right.
				getMinimumSize().width
				+ (rightOffset / 2)
				- (left.getMinimumSize().width / 2), left
				.getMinimumSize().height), new Dimension(
				right.getPreferredSize().width
						+ (rightOffset / 2)
						- (left.getPreferredSize().width / 2), left
						.getPreferredSize().height), new Dimension(right
				.getMaximumSize().width
				+ (rightOffset / 2)
				- (left.getMaximumSize().width / 2), left.getMaximumSize().height));
		return filler;
	}

	/**
	 * Fixed filler, one pixel tall, whose width is fillerWidth minus drawnWidth at all three
	 * sizes.
	 */
	private JComponent createHorizontalSpacer(int fillerWidth, int drawnWidth) {
		JComponent filler = new Box.Filler(
				new Dimension(fillerWidth - drawnWidth, 1), 
				new Dimension(fillerWidth - drawnWidth, 1), 
				new Dimension(fillerWidth - drawnWidth, 1));
		return filler;
	}
	
}
