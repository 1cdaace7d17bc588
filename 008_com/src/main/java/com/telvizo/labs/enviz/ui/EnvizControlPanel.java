package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.visualization.generic.GenericEnrichmentTaskFactory;

import com.telvizo.labs.enviz.visualization.pathway.EnrichmentNetworkTaskFactory;

import com.telvizo.labs.enviz.visualization.go.GoEnrichmentTaskFactory;

import com.telvizo.labs.enviz.data.SettingsMap;

import com.telvizo.labs.enviz.data.EnrichmentFile;

import com.telvizo.labs.enviz.data.BoundType;

import com.telvizo.labs.enviz.data.AnnotationCategory;

import com.telvizo.labs.enviz.ui.sliders.RangeSlider;

import com.telvizo.labs.enviz.ui.sliders.SliderAnchor;

import com.telvizo.labs.enviz.ui.sliders.DefaultSliderModel;

import com.telvizo.labs.enviz.ui.sliders.SliderModel;

import com.telvizo.labs.enviz.ui.sliders.ColorAnchor;

import com.telvizo.labs.enviz.ENViz;
import com.telvizo.labs.enviz.ENVizConfig;
import com.telvizo.labs.enviz.data.ArchiveAnalysisOutput;
import com.telvizo.labs.enviz.data.DataManager;
import com.telvizo.labs.enviz.data.NetworkData;
import com.telvizo.labs.enviz.data.NetworkSettings;
import com.telvizo.labs.enviz.data.NetworkView;
import com.telvizo.labs.enviz.data.IdNormalizer;
import com.telvizo.labs.enviz.data.Range;
import com.telvizo.labs.enviz.enrichment.AnalysisInput.CorrelationType;
import com.telvizo.labs.enviz.ui.model.AnalysisSettings;
import com.telvizo.labs.enviz.ui.model.ControlInputPath;
import com.telvizo.labs.enviz.ui.model.DataInputPath;
import com.telvizo.labs.enviz.ui.model.EnrichmentInputPath;
import com.telvizo.labs.enviz.ui.model.LogOutputPath;
import com.telvizo.labs.enviz.ui.model.PathSetting;
import com.telvizo.labs.enviz.ui.model.PermutationSettings;
import com.telvizo.labs.enviz.ui.model.ReportOutputPath;
import com.telvizo.labs.enviz.ui.model.SampleInputPath;
import com.telvizo.labs.enviz.ui.sliders.SliderBounds;
import com.telvizo.labs.enviz.ui.sliders.SliderDataModel;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.visualization.ViewManagerApi;
import com.telvizo.labs.enviz.visualization.VisualizationStyles;
import com.telvizo.labs.lsiutils.MiscUtils;
import com.telvizo.labs.lsiutils.gui.MiscGUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeListener;

import org.cytoscape.application.events.SetCurrentNetworkViewListener;
import org.cytoscape.application.swing.CytoPanelComponent;
import org.cytoscape.application.swing.CytoPanelComponent2;
import org.cytoscape.application.swing.CytoPanelName;
import org.cytoscape.work.TaskFactory;

/**
 * This class represents a panel that allows the user to load files and set parameters.
 */
public class EnvizControlPanel extends JPanel implements CytoPanelComponent2 {
	/** Reflects if we're running on a Mac, and should therefore adjust our dimensions. */
	private static final boolean IS_MAC;

	private static final long serialVersionUID = -7585599202895935944L;

	/** Organism entry shown while the user has not chosen one. */
	private static final String PLACEHOLDER_ORGANISM = "PLEASE CHOOSE AN ORGANISM";

	static {
		final String osName = System.getProperty("os.name");
		IS_MAC = osName != null && osName.startsWith("Mac");
	}
	

	/** An object to hold our UI settings. */
	private AnalysisSettings analysisSettings;
	
	private InteractiveLegendPanel legendPanel;
	
	// Holds the correlation matrix file panel, which starts out hidden.
	private JPanel correlationMatrixPanel;
	/** This holds the solo check box that permits permutation filtering. */
	private JPanel permutationFilterPanel;
	/** This holds the permutation engine settings. */
	private JPanel permutationPanel;
	
	// Stores result of buildOrganismComboBox(), so that when no user input is required, the dropdown can be updated.
	private JComboBox organismComboBox;
	// Stores result of buildCorrelationComboBox(), so that when no user input is required, the dropdown can be updated.
	private JComboBox correlationComboBox;
	// Utility model for enrichment threshold. Used primarily to update the component if we have a non-default analysis.
	private SpinnerNumberModel cutoffModel;
	
	// Used for accessing the Cumulative Enrichment slider ranges.
	private ColorAnchor
						cumLowSlider, cumHighSlider, 
						// Used for accessing the Enrichment slider ranges
						enrichLowSlider, enrichHighSlider;

	/** The cumulative enrichment slider control. */
	private RangeSlider cumEnrichSlider;
	/** The enrichment slider control. */
	private RangeSlider enrichSlider;
	/** The data ranges last given to the two sliders; each slider spans its data and its thumbs. */
	private Range cumDataRange, enrichDataRange;
	
	/** This panel permits setting of cumulative enrichment values. */
	private JPanel cumEnrichPanel;
	/** This panel permits setting of enrichment values. */
	private JPanel enrichPanel;
	

    private VisualizationStyles visualizationStyles = VisualizationStyles.defaultInstance;


	// Maps visualization type to a set of the required data column names for that type.
	private Map requiredPropertiesByType;
	
	private ImageIcon icon;
	
	// This lets us disable our component-specific listeners while we load the cutoff spinners.
	private volatile boolean cutoffListening = true;
	// This lets us flag whether the threshold has not been set by user
	private volatile boolean thresholdDefaulted;

	/**
	 * Adds our analysis and visualization components to the global control panel.
	 * @param generalProps Passed on to the analysis settings.
	 */
	public EnvizControlPanel(final NetworkView generalProps) {

		this.analysisSettings = new AnalysisSettings(generalProps);
		
		// Tell the analyze and visualize actions which panel owns them.
		AnalyzeAction.INSTANCE.setOwner(this);
		VisualizeAction.INSTANCE.setOwner(this);
		
		// React to path changes.
		EnrichmentInputPath.INSTANCE.addPathListener("PathChanged",
													new AnnotationTextListener(this));
		SampleInputPath.INSTANCE.addPathListener("PathChanged",
													new TextResetListener(this));
		ControlInputPath.INSTANCE.addPathListener("PathChanged",
													new ClearDataListener(this));
		LogOutputPath.INSTANCE.addPathListener("PathChanged",
													new ModelRefreshListener(this, ReportOutputPath.INSTANCE));
		ReportOutputPath.INSTANCE.addPathListener("PathChanged",
												new VisualizeEnableListener(this));
		// Initial permutation settings.
		final PermutationSettings perm = PermutationSettings.INSTANCE;
		// The panels below read these values to start their spinners, so they must be set before
		// the permutation panel is built.
		perm.setAll(false,
						1000,
						15,
						0);
		
		// Map our property names by type.
		this.requiredPropertiesByType = createRequiredPropertyMap();
		
		// Register the file types we want the user to navigate to.
		registerFileTypes();
	
		// --- Build the panel --- //
		// First, we need a panel with GridBagLayout, the most versatile layout.
		final JPanel mainPanel = createGridBagPanel();
		
		// All of the panel's components are then added via addToGrid(), one row each.
		int gridIndex = 0;
		
		// Create our intro message panel
		final InstructionsPanel introCmpnt = new InstructionsPanel(this);
		//  We then want to fit the intro panel message to the 'North' of its container.
		final JPanel introWrapper = new JPanel(new BorderLayout());
		introWrapper.add(introCmpnt, BorderLayout.NORTH);
		final CollapsiblePanel introGroup = new CollapsiblePanel("Instructions");
		introGroup.getContentPanel().add(introWrapper, BorderLayout.NORTH);
		// The instructions start expanded.
		introGroup.setExpanded(true);
		//  Add our legend panel.
		final CollapsiblePanel legendPanelGroup = new CollapsiblePanel("Interactive Legend");
		// The legend is created and stored before the groups, because getLegendPanel hands it out
		// afterwards.
		legendPanel = new InteractiveLegendPanel(this);
		legendPanelGroup.getContentPanel().add(legendPanel, BorderLayout.NORTH);
		legendPanelGroup.setExpanded(false);
		addToGrid(mainPanel, introGroup, gridIndex++);
		addToGrid(mainPanel, legendPanelGroup, gridIndex++);
		
		// Create our ENViz analysis panel
		final CollapsiblePanel analysisGroup = createAnalysisGroup();
		analysisGroup.setExpanded(false);
		addToGrid(mainPanel, analysisGroup, gridIndex++);

		// Create our visualization panel.
		final CollapsiblePanel visualizeGroup = createVisualizationGroup();
		visualizeGroup.setExpanded(false);
		addToGrid(mainPanel, visualizeGroup, gridIndex++);
		
		// Set up size management details, etc.
		setupLayout(mainPanel);

		// Listen for changes of the current network view.
		CurrentViewListener currentViewListener = new CurrentViewListener(this);
		// From here on, changes of the current network view are delivered to this panel. The
		// listener is registered before the panel becomes visible in Cytoscape.
		org.cytoscape.utils.CyUtils.getServiceRegistrar().
			registerService(currentViewListener,
							   SetCurrentNetworkViewListener.class,
							   new Properties());

		// Install our key event dispatcher.
		final KeyboardToggleDispatcher gcff = new KeyboardToggleDispatcher(this);
		
		final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// This dispatcher is added to the global focus manager, so it sees key events from every
		// window, not only this panel.
		kfm.addKeyEventDispatcher(gcff);
		
		// Register this panel with Cytoscape.
		registerCytoPanel(this);
	}
	
	private JPanel createGridBagPanel() {
		final JPanel nuevo = new JPanel();
		// This is the most versatile layout.
		nuevo.setLayout(new GridBagLayout());
		return nuevo;
	}
	
	private void addToGrid(final JPanel mainPanelOfTwo, final JComponent component, final int gridIndex) {
		final GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = gridIndex;
		
		// Keep each component at the top of its cell.
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Make sure each component grabs the full width of the panel.
		gbc.weightx = 1.0;
		mainPanelOfTwo.add(component, gbc);
	}
	
	private void setupLayout(final JComponent mainPanelOfTwo) {
		// Add a scroller.
		final JScrollPane mainPanel = new JScrollPane(mainPanelOfTwo);
		
		// Stack our components vertically.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// We add our components from the top, and use vertical glue to keep them compressed and together
		// on the top, regardless of how much extra space we have in the desktop.
		add(mainPanel);
		// The glue takes up extra vertical space, so the scroll pane's content stays packed at the
		// top.
		add(Box.createVerticalGlue());
		add(Box.createVerticalGlue());
		add(Box.createVerticalGlue());
		add(Box.createVerticalGlue());
		add(Box.createVerticalGlue());
		
	}

	
	// =================================================================== //
	//                              PUBLICS
	// =================================================================== //
	
	@Override
	public final String getIdentifier() {
		return "com.telvizo.labs.ENViz";
	}

	public final CytoPanelName getCytoPanelName() {
		return CytoPanelName.WEST;
	}

	public final Icon getIcon() {
        if (this.icon == null) {
                this.icon = MiscGUI.loadImageIcon("ENVizIcon.png",
                                                                new Dimension(20,12),
                                                                "images/",
                                                                ENViz.class);
        }
        return this.icon;
	}

	public final String getTitle() {
		return "Agilent ENViz";
	}
	
	public final Component getComponent() {
		return this;
	}
	
	@Override
	public final Dimension getPreferredSize() {

		final int MAC_XTRA_WIDTH = 18;
		final int NT_XTRA_WIDTH = 10;
		final int NT_XTRA_HEIGHT = 10;
		
		// A fixed margin of 10 by 10 is added on every platform. For example, a preferred size of
		// 300x500 becomes 310x510, or 328x510 on a Mac.
		Dimension size = new Dimension((int) super.getPreferredSize().getWidth() + NT_XTRA_WIDTH,
										(int) super.getPreferredSize().getHeight() + NT_XTRA_HEIGHT); 
										
		if (IS_MAC) {									
			size = new Dimension((int) size.getWidth() + MAC_XTRA_WIDTH,
									(int) size.getHeight()); 
		}
		
		return size;
	}

	public final InteractiveLegendPanel getLegendPanel() {
		return this.legendPanel;
	}

	/**
	 * This registers us (the control panel) with Cytoscape and the view manager.
	 * @param panel The control panel itself.
	 */
	private void registerCytoPanel(final CytoPanelComponent2 panel) {
		// This call registers us with Cytoscape.
		org.cytoscape.utils.CyUtils.getServiceRegistrar().
				registerService(panel, CytoPanelComponent.class, new Properties());
		
		// Hand the panel's identifier to the view manager.
		ViewManagerApi.defaultInstance.setPanelIdentifier(panel.getIdentifier());
	}

	
	
	// =================================================================== //
	//                             STORAGE
	// =================================================================== //
	
	/**
	 * Register the file extensions offered for each kind of file.
	 */
	private void registerFileTypes() {
		// Register our types
		final FileSuffixRegistry fmgr = FileSuffixRegistry.DEFAULT;
		fmgr.setSuffixes(FileType.PRIMARY_DATA, "tab", "txt");
		fmgr.setSuffixes(FileType.ANNOTATIONS, "tab", "txt", "gz");
		fmgr.setSuffixes(FileType.PIVOT_DATA, "tab", "txt");
		fmgr.setSuffixes(FileType.OUTPUT_FILE, "mhg");
		fmgr.setSuffixes(FileType.ANALYSIS_RESULTS, "mhg");
	}
	

	// =================================================================== //
	//                             CONTROL
	// =================================================================== //

	/** This just shows the cumulative enrich panel. */
	private void showCumEnrichPanel() {
		this.cumEnrichPanel.setVisible(true);
	}

	/** This just shows the enrich panel. */
	private void showEnrichPanel() {
		this.enrichPanel.setVisible(true);
	}
	
	/** This just hides the cumulative enrich panel. */
	private void hideCumEnrichPanel() {
		this.cumEnrichPanel.setVisible(false);
	}
	
	/** This just hides the enrich panel. */
	private void hideEnrichPanel() {
		this.enrichPanel.setVisible(false);
	}

	// =================================================================== //
	//                             UI
	// =================================================================== //

	final boolean isPlaceholderOrganism() {
		return PLACEHOLDER_ORGANISM.equals(this.getOrganism());
	}
	
	// Builds the collapsible analysis group.
	private CollapsiblePanel createAnalysisGroup() {

		final CollapsiblePanel group = new CollapsiblePanel("Analysis");

		final JPanel panel = new JPanel();
		final BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
		panel.setLayout(layout);
		
		// --- Primary navigable data file --- //
		final JPanel primaryDataInputPanel =
				UiUtil.createLabeledField("Primary Data:",
										"Displays the primary data file.",
										"Sets primary data file.",
										UiUtil.createFormattedField(EnrichmentInputPath.INSTANCE, false),
										new ImportPrimaryDataAction(this),
										"Filter by Permutation Test:");
		// --- Pivot data file --- //
		final JPanel pivotDataInputPanel =
					UiUtil.createLabeledField("Pivot Data:",
								"Displays the pivot data file.",
								"Sets pivot data file.",
								UiUtil.createFormattedField(SampleInputPath.INSTANCE, false),
								new ImportPivotDataAction(this),
								"Filter by Permutation Test:");
		// --- Annotation data file --- //
		final JTextField annotationsField = new PathTextField(DataInputPath.INSTANCE);
		UiUtil.configureField(annotationsField, true);
		// Validate the entered path
		final AnnotationsFileVerifier annotationsInputVeriferForAnnotations = new AnnotationsFileVerifier(annotationsField);
		annotationsField.setInputVerifier(annotationsInputVeriferForAnnotations);
		// Also validate it on enter.
		annotationsField.addActionListener(annotationsInputVeriferForAnnotations);
		final JPanel annotationsPanel =
					UiUtil.createLabeledField("Annotations:",
								"Displays the annotations file.",
								"Sets annotations file.",
								annotationsField,
								new ImportAnnotationsAction(this),
								"Filter by Permutation Test:");
		// --- Analysis results file --- //
		final JTextField analysisResultsField = new PathTextField(LogOutputPath.INSTANCE);
		UiUtil.configureField(analysisResultsField, true);
		// Validate the entered path
		final ResultsPathVerifier analysisResultsInputVerifier = new ResultsPathVerifier(analysisResultsField);
		analysisResultsField.setInputVerifier(analysisResultsInputVerifier);
		// Also validate it on enter.
		analysisResultsField.addActionListener(analysisResultsInputVerifier);
		final JPanel analysisResultsPanel =
					UiUtil.createLabeledField("Analysis Results:",
								"Displays analysis results file pathname.",
								"Sets analysis results file pathname.",
								analysisResultsField,
								new SaveAnalysisResultsAction(this),
								"Filter by Permutation Test:");
		// --- Correlation matrix file panel --- //
		this.correlationMatrixPanel =
					UiUtil.createLabeledField("Correlation Matrix:",
									"Displays the optional correlation matrix file.",
									"Sets the optional correlation matrix file (the Primary Data and Pivot Data fields will be reset).",
									UiUtil.createFormattedField(ControlInputPath.INSTANCE, false),
									new ImportCorrelationAction(this),
									"Filter by Permutation Test:");
		// Only display when appropriate
		this.correlationMatrixPanel.setVisible(false);
		// This is used to keep each of the components a set distance apart.
		final int Y_GAP = 3;
		
		// Add vertically in order of our logical data pipeline.
		panel.add(primaryDataInputPanel);
		panel.add(Box.createVerticalStrut(Y_GAP));
		panel.add(pivotDataInputPanel);
		panel.add(Box.createVerticalStrut(Y_GAP));
		panel.add(annotationsPanel);
		panel.add(Box.createVerticalStrut(Y_GAP));
		panel.add(analysisResultsPanel);
		panel.add(Box.createVerticalStrut(Y_GAP));
		panel.add(this.createCorrelationPanel());
		panel.add(Box.createVerticalStrut(Y_GAP));
		panel.add(this.createOrganismPanel());
		panel.add(this.correlationMatrixPanel);
		panel.add(this.createPermutationFilterPanel());
		// The permutation settings are only visible while permutation filtering is enabled.
		panel.add(this.createPermutationPanel());
		// Finally, analyze/reset
		panel.add(this.createResetPanel());

		group.getContentPanel().add(panel, BorderLayout.NORTH);
		
		// false means collapsed
		group.setExpanded(false);
		
		return group;
	}

	// Builds the collapsible visualization group.
	private CollapsiblePanel createVisualizationGroup() {
		
		// --- Begin the visualization group --- //
		final CollapsiblePanel group = new CollapsiblePanel("Visualization");
		final JPanel panel = new JPanel();
		final BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
		panel.setLayout(layout);
		
		final JTextField analysisResultsField = new PathTextField(ReportOutputPath.INSTANCE);
		UiUtil.configureField(analysisResultsField, false);
		
		panel.add(
				UiUtil.createLabeledField("Analysis Results: ",
								"Displays the analysis results file used for visualization.",
								"Sets the analysis results file input file used for visualization.",
								analysisResultsField,
								new ChooseResultsFileAction(this, false),
								null));
		
		// Make sure each component maintains a set distance apart.
		final int Y_GAP = 3;
		
		// Add vertically in order of our logical data pipeline.
		panel.add(Box.createVerticalStrut(Y_GAP));
		panel.add(this.createCutoffPanel());
		panel.add(Box.createVerticalStrut(Y_GAP));
		panel.add(this.createEnrichColoringPanel());
		// Visualize and reset buttons.
		panel.add(this.createButtonPanel());
		
		group.getContentPanel().add(panel, BorderLayout.NORTH);
		group.setExpanded(false);

		return group;
	}

	private JPanel createCutoffPanel() {
		final JSpinner cutoffSpinner = new JSpinner();
		final JLabel cutoffLabel = new JLabel("Enrichment Display Cutoff: ");
		cutoffLabel.setLabelFor(cutoffSpinner);
		// The threshold is read before cutoffModel is assigned. If it has to default,
		// setEnrichmentThreshold skips syncing the still-null model.
		this.cutoffModel = new SpinnerNumberModel(this.getEnrichmentThreshold(),
											Double.NEGATIVE_INFINITY,
											Double.POSITIVE_INFINITY,
											0.1);
		this.cutoffModel.addChangeListener(new ThresholdChangeListener(this));
		
		// Assign the model to the spinner.
		cutoffSpinner.setModel(this.cutoffModel);
		
		// Build our sub panel, containing the label and spinner in a horizontal row.
		final JPanel panel = new JPanel();
		final BoxLayout layout = new BoxLayout(panel, BoxLayout.LINE_AXIS);
		panel.setLayout(layout);
	
		panel.add(cutoffLabel);
		panel.add(cutoffSpinner);
		
		return panel;
	}
	
	private JPanel createEnrichColoringPanel() {

		final JPanel coloringPanel = new JPanel();
		coloringPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		
		final BoxLayout layout = new BoxLayout(coloringPanel, BoxLayout.Y_AXIS);
		coloringPanel.setLayout(layout);
		
		final JComponent enrichPanel = this.createEnrichPanel();
		coloringPanel.add(enrichPanel);
	
		final JComponent cumEnrichPanel = this.createCumEnrichPanel();
		coloringPanel.add(cumEnrichPanel);
		
		return coloringPanel;
	}

	// Only used in the method below.
	private static final String ENRICHMENT_CAPTION = "GO Enrichment";

	private JComponent createEnrichPanel() {
		
		this.enrichPanel = new JPanel();
		this.enrichPanel.setLayout(new BoxLayout(this.enrichPanel, BoxLayout.Y_AXIS));
		
		final Box titleRow = Box.createHorizontalBox();
		// Align the label with its field to the far left.
		titleRow.add(new JLabel(ENRICHMENT_CAPTION));
		// Force controls apart to left and right-justification respectively.
		titleRow.add(Box.createHorizontalGlue());
		this.enrichPanel.add(titleRow);
		
		// --- Relationship slider --- //
		final Box controlRow = Box.createHorizontalBox();

		controlRow.add(Box.createHorizontalStrut(5));
		final Range enrichRange = this.visualizationStyles.getDefaultEnrichmentRange();
		this.enrichDataRange = new SliderBounds(enrichRange);
		final SliderModel enrichSliderModel = new DefaultSliderModel(new SliderDataModel(this.enrichDataRange));
		
		// Each thumb starts at one end of the current style range, and its color comes from the
		// configuration.
		this.enrichLowSlider = new SliderAnchor(enrichSliderModel, enrichRange.getX(), ENVizConfig.INSTANCE.yellowColor);
		this.enrichHighSlider = new SliderAnchor(enrichSliderModel, enrichRange.getY(), ENVizConfig.INSTANCE.redColor);
		
		// Changes to the current enrichment slider ranges are pushed to the data model via these listeners.
		this.enrichLowSlider.addListener(new EnrichThumbListener(this));
		this.enrichHighSlider.addListener(new EnrichThumbListener(this));
		
		enrichSliderModel.addMarker(this.enrichLowSlider);
		enrichSliderModel.addMarker(this.enrichHighSlider);

		final String enrichSliderToolTip = "<html>Change the coloring of pivot GO networks. <br>All node values <= yellow slider thumb value will show as yellow. All node values > than this value will shift toward red<br>All node values >= red slider thumb value will show as red. All node values < than this value will shift toward yellow.</html>";
		enrichSlider = new RangeSlider(enrichSliderModel);
		enrichSlider.setToolTipText(enrichSliderToolTip);
		controlRow.add(enrichSlider);
		// Safety gap
		controlRow.add(Box.createHorizontalStrut(5));
		this.enrichPanel.add(controlRow);
		
		// Both coloring panels start hidden; the show and hide helpers toggle them later.
		this.enrichPanel.setVisible(false);

		return this.enrichPanel;
	}
	
	
	// Only used in the method below.
	private static final String CUMULATIVE_ENRICHMENT_CAPTION = "Cumulative Enrichment";

	private JComponent createCumEnrichPanel() {

		this.cumEnrichPanel = new JPanel();
		this.cumEnrichPanel.setLayout(new BoxLayout(this.cumEnrichPanel, BoxLayout.Y_AXIS));

		final Box titleRow = Box.createHorizontalBox();
		// Align the label with its field to the far left.
		titleRow.add(new JLabel(CUMULATIVE_ENRICHMENT_CAPTION));
		// Force controls apart to left and right-justification respectively.
		titleRow.add(Box.createHorizontalGlue());
		this.cumEnrichPanel.add(titleRow);
		
		// --- Cumulative slider --- //

		final Range cumEnrichRange = this.visualizationStyles.getDefaultCumulativeRange();
		
		final Box cumSliderRow = Box.createHorizontalBox();
		// Add opening gap
		cumSliderRow.add(Box.createHorizontalStrut(5));
		this.cumDataRange = new SliderBounds(cumEnrichRange);
		final SliderModel cumEnrichSliderModel = new DefaultSliderModel(new SliderDataModel(this.cumDataRange));
		
		this.cumLowSlider = new SliderAnchor(cumEnrichSliderModel, cumEnrichRange.getX(), ENVizConfig.INSTANCE.yellowColor);
		this.cumHighSlider = new SliderAnchor(cumEnrichSliderModel, cumEnrichRange.getY(), ENVizConfig.INSTANCE.redColor);

		// Changes to the current cumulative enrichment slider ranges are pushed to the data model via these listeners.
		this.cumLowSlider.addListener(new SliderThumbListener(this));
		this.cumHighSlider.addListener(new SliderThumbListener(this));
		
		cumEnrichSliderModel.addMarker(this.cumLowSlider);
		cumEnrichSliderModel.addMarker(this.cumHighSlider);

		final String cumEnrichSliderToolTip = "<html>Change the coloring of GO, Pathway, and Generic enrichment and summary networks. <br>All node values <= yellow slider thumb value will show as yellow. All node values > than this value will shift toward red<br>All node values >= red slider thumb value will show as red. All node values < than this value will shift toward yellow.</html>";
		cumEnrichSlider = new RangeSlider(cumEnrichSliderModel);
		cumEnrichSlider.setToolTipText(cumEnrichSliderToolTip);
		cumSliderRow.add(cumEnrichSlider);
		// Add closing gap
		cumSliderRow.add(Box.createHorizontalStrut(5));
		this.cumEnrichPanel.add(cumSliderRow);

		this.cumEnrichPanel.setVisible(false);
		
		return this.cumEnrichPanel;
	}
	
	// Only used in the method below.
	private static final String ORGANISM_CAPTION = "Organism:";

	private JPanel createOrganismPanel() {
		
		// Set up selectable organism "dropdown" list
		final DefaultComboBoxModel organismDropDownModel = new DefaultComboBoxModel();

		for (final String ele : IdNormalizer.INSTANCE.getOrganismNames()) {
			organismDropDownModel.addElement(ele);
		}
		// The placeholder is added last, after all registered organisms.
		organismDropDownModel.addElement(PLACEHOLDER_ORGANISM);
		this.organismComboBox = new JComboBox();
		this.organismComboBox.setModel(organismDropDownModel);
		// getOrganism may store the placeholder first. The selection is set before the listener is
		// attached, so it does not trigger OrganismSelectListener.
		this.organismComboBox.setSelectedItem(this.getOrganism());
		this.organismComboBox.addActionListener(new OrganismSelectListener(this));
		
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		
		panel.add(UiUtil.createLabel(ORGANISM_CAPTION, "Filter by Permutation Test:"));
		panel.add(organismComboBox);
		return panel;
	}
	
	private JPanel createCorrelationPanel() {
		
		// Set up selectable correlation type "dropdown" list.
		final DefaultComboBoxModel model = new DefaultComboBoxModel();
		
		final CorrelationType[] types = CorrelationType.values();
		
		for (final CorrelationType ele : types) {
			model.addElement(ele);
		}
		this.correlationComboBox = new JComboBox();
		this.correlationComboBox.setModel(model);
		// The selection is set before the listener is attached, so the initial type does not
		// trigger CorrelationTypeListener.
		this.correlationComboBox.setSelectedItem(this.getCorrelationType());
		this.correlationComboBox.addActionListener(new CorrelationTypeListener(this));

		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		
		// Left justify components.
		panel.add(UiUtil.createLabel("Correlation Type:", "Filter by Permutation Test:"));

		panel.add(this.correlationComboBox);
		return panel;
	}
	
	private JPanel createPermutationFilterPanel() {
		
		this.permutationFilterPanel = new JPanel();
		this.permutationFilterPanel.setLayout(new BoxLayout(this.permutationFilterPanel, BoxLayout.LINE_AXIS));

		// --- Permutation filtering checkbox --- //
		
		final JCheckBox doFilterCheckBox = new JCheckBox(new PermutationFilterAction(this));
		PermutationSettings.INSTANCE.addListener("DoPermutationFiltering",
													new PermutationFilterListener(this, doFilterCheckBox));
		doFilterCheckBox.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		doFilterCheckBox.setToolTipText("Check to filter by permutation tests and potentially fill in more fields.");

		// Finally, add our label/description and checkbox
		this.permutationFilterPanel.add(UiUtil.createLabel("Filter by Permutation Test:",
				"Filter by Permutation Test:"));
		this.permutationFilterPanel.add(doFilterCheckBox);
		this.permutationFilterPanel.add(Box.createHorizontalGlue());
		
		return this.permutationFilterPanel;
	}
	
	private JPanel createPermutationPanel() {
		
		this.permutationPanel = new JPanel();
		this.permutationPanel.setLayout(new BoxLayout(this.permutationPanel, BoxLayout.Y_AXIS));
		
		this.permutationPanel.add(this.createSpinnerRow("   Num Permutations:",
													PermutationSettings.INSTANCE.getNumPermutations(),
													"The number of permutation to perform.",
													new SimulationCountListener(this),
													"NumPermutations"));
		this.permutationPanel.add(this.createSpinnerRow("   Enrichment Score Threshold:",
													PermutationSettings.INSTANCE.getEnrichScoreThreshold(),
													"The number above which to run permutation test for a given pivot/annotation pair.",
													new EnrichScoreThresholdListener(this),
													"PermutationsEnrichScoreThreshold"));

		this.permutationPanel.add(this.createSpinnerRow("   Stringency:",
													PermutationSettings.INSTANCE.getRandScoresAboveThreshold(),
													"The number of random pivots allowed before a pivot/annotation pair is filtered out.",
													new StringencyListener(this),
													"PermutationRandScoresAboveThreshold"));
		// The permutation settings row starts hidden unless filtering is already enabled.
		this.permutationPanel.setVisible(PermutationSettings.INSTANCE.isDoPermutationFiltering());
		
		return this.permutationPanel;
	}

	private JPanel createSpinnerRow(final String labelStr,
									final int initialValue, final String toolTip, final ChangeListener changeListener,
									final String key) {
		
		final JLabel label = UiUtil.createLabel(labelStr,
													"   Enrichment Score Threshold:");
		label.setToolTipText(toolTip);

		final JSpinner spinner = new JSpinner();
		label.setLabelFor(spinner);
		// Permutation counts run from 0 to Integer.MAX_VALUE in steps of 1.
		final SpinnerNumberModel model = new SpinnerNumberModel(initialValue,
											0, Integer.MAX_VALUE, 1);
		model.addChangeListener(changeListener);
		spinner.setModel(model);
		// SpinnerSyncListener keeps this spinner in step when the setting under this key changes
		// elsewhere, for example after a reset.
		PermutationSettings.INSTANCE.addListener(key, new SpinnerSyncListener(this, spinner));
		final JTextField numField =
				((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
		numField.setToolTipText(toolTip);
		
		numField.setColumns(6);
		
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		
		panel.add(label);
		panel.add(spinner);
		
		return panel;
	}
	
	/**
	 * Return the enrichment threshold, or a default value if not yet set.
	 * @return Not null.
	 */
	private double getEnrichmentThreshold() {
		Double enrichThreshold = this.analysisSettings.getEnrichmentThreshold();

		if (enrichThreshold == null) {
			// The default is written back into the settings the first time it is read, so later
			// reads return the stored value rather than falling back again.
			this.setEnrichmentThreshold(ENVizConfig.INSTANCE.baseRangeValue);
			this.markThresholdDefaulted();
			enrichThreshold = ENVizConfig.INSTANCE.baseRangeValue;
		}
		
		return enrichThreshold;
	}

	/**
	 * Set our enrichment threshold. This encapsulates various state changes we make when our threshold changes.
	 * @param newCutoff A new cutoff to host.
	 */
	private void setEnrichmentThreshold(final Double newCutoff) {

		if (this.cutoffModel != null) {
			// If this model already had a value, we'd better make sure THAT is what our UI has.
			if (!newCutoff.equals(this.cutoffModel.getNumber().doubleValue())) {
				// We can avoid our listener getting a dummy event here by masking it out!
				this.cutoffListening = false;
				this.cutoffModel.setValue(newCutoff);
				// If setValue throws, the flag is not restored and the cutoff listener stays
				// muted.
				this.cutoffListening = true;
			}
		}
		
		this.analysisSettings.setEnrichmentThreshold(newCutoff);
	}

	/**
	 * Get the correlation type for our UI. If we don't have one set, it will return a default value.
	 * @return Not null.
	 */
	final CorrelationType getCorrelationType() {

		String cTypeStr = this.analysisSettings.getCorrelationType();

		boolean newType = false;
		if (cTypeStr == null) {
			// With no stored type, Pearson is used and then saved, so the default persists after
			// the first read.
			cTypeStr = "Pearson";
			newType = true;
		}
		
		// valueOf throws IllegalArgumentException for a name that is not a constant and never
		// returns null, so the null check below does not trigger for a bad string.
		final CorrelationType type = CorrelationType.valueOf(cTypeStr);
		
		if (type == null) {
			MiscUtils.throwIllegalArgumentException("We have an illegal analysis correlation type '" + cTypeStr + "'!");
		}

		if (newType) {
			this.setCorrelationType(type);
		}
		
		return type;
	}

	final int getMaxThreshold() {
		return this.analysisSettings.getMaxThreshold();
	}
	
	/**
	 * Set the correlation type of our UI.
	 * @param newCType New correlation type.
	 */
	private void setCorrelationType(final CorrelationType newCType) {
		
		if (newCType == null) {
			MiscUtils.throwIllegalArgumentException("'newCType' was null!");
		}

		if (this.correlationComboBox != null) {
			// Only update the combo box when the value differs, so we don't recurse through its listener.
			if (!newCType.equals(this.correlationComboBox.getSelectedItem())) {
				this.correlationComboBox.setSelectedItem(newCType);
			}
		}
		
		this.analysisSettings.setCorrelationType(newCType);
	}
	

	/**
	 * Return the organism setting for our UI. If we don't have one set, it will return a default value.
	 * @return Not null.
	 */
	final String getOrganism() {
		String organism = this.analysisSettings.getOrganism();

		if (organism == null) {
			this.setOrganism(PLACEHOLDER_ORGANISM);
			organism = PLACEHOLDER_ORGANISM;
		}
		
		return organism;
	}
	
	/**
	 * Set the organism of our UI.
	 * @param newOrganism New organism.
	 */
	private void setOrganism(final String newOrganism) {
		
		// The placeholder is allowed even though it is not a registered organism, so the UI can
		// show a "not chosen" state.
		if (!IdNormalizer.INSTANCE.getOrganismNames().contains(newOrganism) && !PLACEHOLDER_ORGANISM.equals(newOrganism)) {
			MiscUtils.throwIllegalArgumentException("'newOrganism' was not a member of the organisms mapped!");
		}

		if (this.organismComboBox != null) {
			// Only update the combo box when the value differs, so we don't recurse through its listener.
			if (!newOrganism.equals(this.organismComboBox.getSelectedItem())) {
				this.organismComboBox.setSelectedItem(newOrganism);
			}
		}
		
		this.analysisSettings.setOrganism(newOrganism);
		
		// Changing the organism can enable or disable Analyze, because isPlaceholderOrganism tells
		// whether a real organism has been chosen.
		AnalyzeAction.INSTANCE.updateState();
	}

	// Viz ranges are set per network.
	private void setEnrichColoringLow(final Double newValue, final String netName) {
		this.visualizationStyles.setEnrichmentBound(netName, newValue, BoundType.LOWER);
	}
	
	private void setEnrichColoringHigh(final Double newValue, final String netName) {
		this.visualizationStyles.setEnrichmentBound(netName, newValue, BoundType.UPPER);
	}
	
	private void setCumEnrichColoringLow(final Double newValue, final String netName) {
		this.visualizationStyles.setCumulativeBound(netName, newValue, BoundType.LOWER);
	}
	
	private void setCumEnrichColoringHigh(final Double newValue, final String netName) {
		this.visualizationStyles.setCumulativeBound(netName, newValue, BoundType.UPPER);
	}
	
	public final void setCumulativeRange(final Range range) {
		// Setting these bounds changes the range the slider can span, not the current thumb
		// positions or the stored network styles.
		this.cumDataRange = range;
		spanThumbs(this.cumEnrichSlider, range);
	}
	
	public final void setEnrichRange(final Range range) {
		this.enrichDataRange = range;
		spanThumbs(this.enrichSlider, range);
	}
	
	// Viz ranges are set per network and the sliders follow them.
	public final void applyCumEnrichRange(final String netName, final Range range) {
		// The style range is stored per network first, then both thumbs are moved to its ends.
		// Thumb listeners may push these values back into the styles.
		this.visualizationStyles.storeCumulativeRange(netName, range);
		this.cumLowSlider.setPosition(range.getX());
		this.cumHighSlider.setPosition(range.getY());
		spanThumbs(this.cumEnrichSlider, this.cumDataRange);
	}
	
	// Viz ranges are set per network and the sliders follow them.
	public final void applyEnrichRange(final String netName, final Range range) {
		this.visualizationStyles.storeEnrichmentRange(netName, range);
		this.enrichLowSlider.setPosition(range.getX());
		this.enrichHighSlider.setPosition(range.getY());
		spanThumbs(this.enrichSlider, this.enrichDataRange);
	}
	
	/**
	 * The slider spans the data's range and its thumbs: a rounded suggested bound can lie outside
	 * the data's range, and a thumb off the slider can't be grabbed.
	 */
	private static void spanThumbs(final RangeSlider slider, final Range data) {
		double low = data.getX(), high = data.getY();
		for (final Object thumb : slider.getModel().getMarkers()) {
			low = Math.min(low, ((ColorAnchor) thumb).getPosition());
			high = Math.max(high, ((ColorAnchor) thumb).getPosition());
		}
		slider.getModel().getSource().updateFromData(new SliderBounds(low, high));
		slider.getModel().reset();
		slider.refreshView();
	}
	
	/**
	 * Returns whether the enrichment threshold is flagged as not set by the user. 
	 * @return <code>true</code> if flagged, <code>false</code> otherwise.
	 */
	private boolean isThresholdDefaulted() {
		return this.thresholdDefaulted;
	}
	
	private void markThresholdDefaulted() {
		this.thresholdDefaulted = true;
	}
	
	private void clearThresholdDefaulted() {
		this.thresholdDefaulted = false;
	}

	
	// --- Buttons at bottom --- //	

	private JPanel createButtonPanel() {
		
		final JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout());
		
		final JButton button = new JButton(VisualizeAction.INSTANCE);
		button.setIcon(null);
		// Force a refresh, ensuring we get updated state.
		VisualizeAction.INSTANCE.refreshState(ReportOutputPath.INSTANCE);

		panel.add(button);
		panel.add(this.createResetButton());
		return panel;
	}

	private JButton createResetButton() {
		
		// Reset button beside the Visualize button.
		final JButton button = new JButton("Reset");
		button.addActionListener(new ControlPanelActionListener(this));
		
		return button;
	}
	
	// Reset button beside the Analyze button.
	private JButton createAnalyzeResetButton() {
		
		final JButton button = new JButton("Reset");
		button.addActionListener(new ResetActionListener(this));
		
		return button;
	}
	
	private JPanel createResetPanel() {
		final JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout());
		
        final JButton button = new JButton(AnalyzeAction.INSTANCE);
        button.setIcon(null);
        // The Analyze button's enabled state is computed now rather than waiting for the first
        // setting change.
        AnalyzeAction.INSTANCE.updateState();

		panel.add(button);
		panel.add(this.createAnalyzeResetButton());
		return panel;
	}
	
	
	// =================================================================== //
	//                               CALLBACKS
	// =================================================================== //
	
	// --- ENRICHMENT TASK --- //
	
	// Restores to initial state.
	private void resetPathSettings() {
		// The paths are reset to a single space, not to null or an empty string.
		EnrichmentInputPath.INSTANCE.setPath(" ");
		DataInputPath.INSTANCE.setPath(" ");
		SampleInputPath.INSTANCE.setPath(" ");
		ControlInputPath.INSTANCE.setPath(" ");
		LogOutputPath.INSTANCE.setPath(" ");
		// Resetting the permutation settings notifies the listeners attached to the spinners and
		// the checkbox.
		PermutationSettings.INSTANCE.restoreSaved();
	}
	
	private void clearReportPath() {
		ReportOutputPath.INSTANCE.setPath(" ");
	}

	// --- VISUALIZATION TASK --- //
	
	final void runVisualization() {

		// fields stays null if loading fails, and the catch block reads from it. The finally block
		// closes it on every path, including the UNKNOWN case and the early default return.
		EnrichmentFile fields = null;
		try {
			fields = loadAnalysisResults(ReportOutputPath.INSTANCE);
			if (fields == null) {
				return ;
			}
			
			// Detect whether settings are already stored for this network.
			final boolean createPivotNetView = 
					NetworkSettings.DEFAULT.getChild(fields.getSourceName()) == null;
			// A pivot network is created only when this network has no stored settings and pivot
			// network creation is enabled in the configuration; when settings are already stored,
			// both flags are false and the existing view is reused.
			boolean pivotNetShouldBeCreated = createPivotNetView && ENVizConfig.INSTANCE.defaultEnabled;
			
			// Determine which visualization we have.
			final AnnotationCategory vType = fields.getValueType();

			// Define the minimal properties we'll need for this visualization type.
			final NetworkView props = buildPropertiesFor((Set) this.requiredPropertiesByType.get(vType));

			switch (vType) {
				
				// --- Prepare GO task iterator factory --- //
				case GO :
					// Write parameters into view
					this.applyViewToNetwork(fields.getSourceName(),
												props,
												AnnotationCategory.GO);
					
					final TaskFactory go = new GoEnrichmentTaskFactory(this,
												this.getEnrichmentThreshold(),
												fields,
												this.visualizationStyles,
												createPivotNetView,
												pivotNetShouldBeCreated);
					// Each branch stores the view settings before the task is queued, so the
					// factory sees the ranges and threshold just applied.
					org.cytoscape.utils.CyUtils.getAppAdapter().getTaskManager().execute(go.createTaskIterator());
					break;
					
				// --- Prepare Pathway task iterator factory --- //
				case PATHWAY :

					// Write parameters into view
					this.applyViewToNetwork(fields.getSourceName(),
												props,
												AnnotationCategory.PATHWAY);
					
					final TaskFactory pw = new EnrichmentNetworkTaskFactory(this,
													this.getEnrichmentThreshold(),
													fields,
													this.visualizationStyles,
													createPivotNetView,
													pivotNetShouldBeCreated);
					org.cytoscape.utils.CyUtils.getAppAdapter().getTaskManager().execute(pw.createTaskIterator());
					break;
					
				// --- Prepare Generic Network task iterator factory --- //
				case GENERIC :

					// Write parameters into view
					this.applyViewToNetwork(fields.getSourceName(),
												props,
												AnnotationCategory.GENERIC);
					
					final TaskFactory gn = new GenericEnrichmentTaskFactory(this,
										this.getEnrichmentThreshold(),
										fields,
										this.visualizationStyles,
										createPivotNetView,
										pivotNetShouldBeCreated);
					org.cytoscape.utils.CyUtils.getAppAdapter().getTaskManager().execute(gn.createTaskIterator());
					break;
					
				case UNKNOWN :
					// UNKNOWN means the enrichment file's header was not recognised. The user is
					// told, and nothing is visualized.
					MessageDialogs.showError(
									"We didn't find legal visualization data to visualize! " +
									"File: '" + fields.getPosEnrichmentsFileName() + "' has " +
									"an incorrect header line.");
					break;
					
				// --- All cases handled above, we're done. ---//
				default :
					return ;
			}
		} catch (final IOException e) {
			MessageDialogs.showError(
							"We had problems reading the enrichment file '" + fields.getPosEnrichmentsFileName() + "'! " +
							"Details: " + e.getMessage());
		} finally {
			if (fields != null) {
				fields.close();
			}
		}
	}
	
	
	private void applyViewToNetwork(final String netName,
									final NetworkView props,
									final AnnotationCategory vType) {

		// Ranges are loaded before the null check, so a network with no stored view still gets a
		// loadRanges call, with null as the stored view.
		final NetworkView oldView = NetworkSettings.DEFAULT.getChild(netName);
		// Load the stored ranges for this network
		this.visualizationStyles.putOptions(netName, oldView);
		
		// On the first visualization of a network, the freshly built properties are stored and the
		// UI keeps its current values; nothing from storage is applied back.
		if (oldView == null) {
			NetworkSettings.DEFAULT.putValue(netName, props);
			
		} else {
			// Loaded data for this network replaces the stored properties.
			if (this.hasSmartPropertiesFor(netName)) {
				System.err.println("VAPropertiesMgr, associating " + netName + " with SmartProperties " + props);
				NetworkSettings.DEFAULT.putValue(netName, props);
				
			} else {
				// Otherwise apply the stored properties to our UI.
				this.applyStoredProperties(this.withDefaultThreshold(vType, oldView), netName);
			}
		}
	}
	
	private NetworkView withDefaultThreshold(final AnnotationCategory type, final NetworkView smartProps) {
		// While the threshold is flagged as not set by the user, the stored threshold is
		// overwritten with the current one, so a stored value cannot replace it. This writes into
		// the stored view object itself.
		if (this.isThresholdDefaulted()) {
			smartProps.putValue("EnrichmentThreshold", Double.valueOf(this.getEnrichmentThreshold()));
		}
		
		return smartProps;
	}
	
	// Applies each stored property to the matching UI setting.
	private void applyStoredProperties(final NetworkView props, final String netName) {
		
		// Property names other than the six handled below are ignored. The order of application
		// follows getPropertyNames().
		for (final String propName : props.keySet()) {
			
			if ("Organism".equals(propName)) {
				// setOrganism throws if the stored organism is neither registered nor the
				// placeholder.
				this.setOrganism(props.getString(propName));
				
			} else if ("EnrichmentThreshold".equals(propName)) {
				this.setEnrichmentThreshold(props.getDouble(propName));
				
			} else if ("CumEnrichColoringLow".equals(propName)) {
				this.setCumEnrichColoringLow(props.getDouble(propName), netName);
				
			} else if ("CumEnrichColoringHigh".equals(propName)) {
				this.setCumEnrichColoringHigh(props.getDouble(propName), netName);
				
			} else if ("EnrichColoringLow".equals(propName)) {
				this.setEnrichColoringLow(props.getDouble(propName), netName);
				
			} else if ("EnrichColoringHigh".equals(propName)) {
				this.setEnrichColoringHigh(props.getDouble(propName), netName);
			}
		}
	}

	// |>>-------------------------------- STATE --------------------------------<<|
	
	private NetworkView buildPropertiesFor(final Set types) {
		final NetworkView props = new SettingsMap();

		// Records the enrichment cutoff and style ranges required for this type.
		if (types.contains("EnrichmentThreshold")) {
			props.putValue("EnrichmentThreshold", Double.valueOf(this.getEnrichmentThreshold()));
		}
		
			// Both ranges are read every time, even for types that use only the cumulative one.
			final Range cumEnr = this.visualizationStyles.getDefaultCumulativeRange();
			final Range enr = this.visualizationStyles.getDefaultEnrichmentRange();
			
			if (types.contains("CumEnrichColoringLow")) {
				props.putValue("CumEnrichColoringLow", Double.valueOf(cumEnr.getX()));
			}
			
			if (types.contains("CumEnrichColoringHigh")) {
				props.putValue("CumEnrichColoringHigh", Double.valueOf(cumEnr.getY()));
			}
			
			if (types.contains("EnrichColoringLow")) {
				props.putValue("EnrichColoringLow", Double.valueOf(enr.getX()));
			}
			
			if (types.contains("EnrichColoringHigh")) {
				props.putValue("EnrichColoringHigh", Double.valueOf(enr.getY()));
			}
		
		return props;
	}
	
	private Map createRequiredPropertyMap() {
		final Map map = new HashMap();
		
		// PATHWAY and GENERIC share this one set instance, so changing it changes both entries.
		Set required = new HashSet(3);
		required.add("EnrichmentThreshold");
		required.add("CumEnrichColoringLow");
		required.add("CumEnrichColoringHigh");
		
		map.put(AnnotationCategory.PATHWAY, required);
		map.put(AnnotationCategory.GENERIC, required);
		
			// GO also needs the plain enrichment bounds, since only GO networks use the enrichment
			// slider.
			required = new HashSet(5);
			required.add("EnrichmentThreshold");
			required.add("CumEnrichColoringLow");
			required.add("CumEnrichColoringHigh");
			required.add("EnrichColoringLow");
			required.add("EnrichColoringHigh");
		
		map.put(AnnotationCategory.GO, required);
		map.put(AnnotationCategory.UNKNOWN, new HashSet());
		
		return map;
	}
	
	private boolean hasSmartPropertiesFor(final String name) {
		for (final NetworkData vdata : DataManager.INSTANCE.getAllData()) {
			// A match on network name alone counts; the first matching data set ends the search.
			if (name.equals(vdata.getSource().getSourceName())) return true;
		}
		
		return false;
	}
	
	// |>>-------------------------------- UTIL --------------------------------<<|
	
	final File getDataInputFile() {
		final String fileName = DataInputPath.INSTANCE.getPath();
		
		// Returns null when no path is set. A blank path still produces a File object.
		if (fileName == null) {
			return null;
		}
		
		return new File(fileName);
	}
	
	final File getEnrichmentInputFile() {
		final String primaryDataFile = EnrichmentInputPath.INSTANCE.getPath();
		
		if (primaryDataFile == null) { 
			return null;
		}
		
		return new File(primaryDataFile);
	}
	
	/** 
     * Read in the analysis results file.
     * @param ps A model encapsulating user input for the field whose results file path is currently wanted. Must not be null.
     * @return The loaded results, or null if the path doesn't exist or couldn't be read.
	 */
	private final EnrichmentFile loadAnalysisResults(final PathSetting ps) {

		// Make sure we have been told where to find our file.
		if (!ps.isExisting()) {
			// A missing or nonexistent path returns null without a message; an unreadable file
			// shows an error and also returns null.
			return null;
		}

		EnrichmentFile results;
		try {
			results = new ArchiveAnalysisOutput(ps.getPath());
		} catch (final IOException e) {
			MessageDialogs.showError("ERROR: Couldn't read in the analysis results '"
										 + ps.getPath() + "' Error=" + e.getMessage());
			return null;
		}

		return results;
	}

	// |>>------------------------ ACCESSORS FOR THE LISTENERS ------------------------<<|

	static final JPanel getOverlayPanel(final EnvizControlPanel panel) {
		return panel.correlationMatrixPanel;
	}

	static final ColorAnchor getLowerAnchor(final EnvizControlPanel panel) {
		return panel.enrichLowSlider;
	}

	static final ColorAnchor getCumLowerAnchor(final EnvizControlPanel panel) {
		return panel.cumLowSlider;
	}

	static final VisualizationStyles getVisualizationStyles(final EnvizControlPanel panel) {
		return panel.visualizationStyles;
	}

	static final boolean isListeningToCutoff(final EnvizControlPanel panel) {
		return panel.cutoffListening;
	}

	static final void markThresholdSetByUser(final EnvizControlPanel panel) {
		panel.clearThresholdDefaulted();
	}

	static final SpinnerNumberModel getCutoffModel(final EnvizControlPanel panel) {
		return panel.cutoffModel;
	}

	static final void setEnrichmentThreshold(final EnvizControlPanel panel, final Double threshold) {
		panel.setEnrichmentThreshold(threshold);
	}

	static final JComboBox getCorrelationCombo(final EnvizControlPanel panel) {
		return panel.correlationComboBox;
	}

	static final void selectCorrelationType(final EnvizControlPanel panel, final CorrelationType type) {
		panel.setCorrelationType(type);
	}

	static final JComboBox getOrganismCombo(final EnvizControlPanel panel) {
		return panel.organismComboBox;
	}

	static final void selectOrganism(final EnvizControlPanel panel, final String organism) {
		panel.setOrganism(organism);
	}

	static final AnalysisSettings getModel(final EnvizControlPanel panel) {
		return panel.analysisSettings;
	}

	static final AnalysisSettings getRecentDirectories(final EnvizControlPanel panel) {
		return panel.analysisSettings;
	}

	static final PathSetting getCorrelationSetting(final EnvizControlPanel panel) {
		return ControlInputPath.INSTANCE;
	}

	static final void clearReportPathFor(final EnvizControlPanel panel) {
		panel.clearReportPath();
	}

	static final void resetSettings(final EnvizControlPanel panel) {
		panel.resetPathSettings();
	}

	static final JPanel getPermutationPanel(final EnvizControlPanel panel) {
		return panel.permutationPanel;
	}

	static final void applySettings(final EnvizControlPanel panel, final NetworkView props, final String netName) {
		panel.applyStoredProperties(props, netName);
	}

	/** Shows the coloring slider(s) whose ranges the settings hold and hides the others; null hides both. */
	static final void showSliders(final EnvizControlPanel panel, final NetworkView props) {
		if (props != null && props.keySet().contains("EnrichColoringLow")) {
			panel.showEnrichPanel();
		} else {
			panel.hideEnrichPanel();
		}
		if (props != null && props.keySet().contains("CumEnrichColoringLow")) {
			panel.showCumEnrichPanel();
		} else {
			panel.hideCumEnrichPanel();
		}
	}
}
