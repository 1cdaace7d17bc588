/*
 * Holds the app's constants (property keys, defaults, colours, value ranges, file paths and menu
 * labels) in one shared instance, along with a few settings read from the Cytoscape core
 * properties. loadSettings must run before the getters are used: it fills the install paths and
 * the five private settings, falling back to a default wherever a key is absent.
 */
package com.telvizo.labs.enviz;

import com.telvizo.labs.enviz.data.Range;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.enviz.utils.OldDataFileHandling;

import java.awt.Color;
import java.io.File;
import java.util.Properties;

import org.cytoscape.utils.CyUtils;

public class ENVizConfig {
	/**
	 * The only instance; the constructor is private, so all code reads the same values through it.
	 */
	public static final ENVizConfig INSTANCE = new ENVizConfig();

	// list of previous versions
	public static final String[] SUPPORTED_VERSIONS = new String[] {
			"3.1.4", "3.1.3", "3.1.2", "3.1.1", "3.1.0", "3.1.0.RC2", "3.1.0.RC1", "3.1.0.beta"};

	public final String wpIdKey = "WP_ID";
	public final String labelWidthKey = "LabelWidth";
	/**
	 * This key and the four below it are the core-property names that loadSettings reads.
	 */
	public final String numberOfEdgesToAutoLoadKey = "ENViz.NumberOfEdgesToAutoLoad";
	public final String useSpectrumModelingKey = "ENViz.UseSpectrumModeling";
	public final String immediatelyStartKey = "ENViz.ImmediatelyStartENViz";
	public final String readTimeoutKey = "ENViz.ReadTimeout";
	public final String oldDataFileHandlingKey = "ENViz.OldDataFileHandling";

	public final boolean defaultEnabled = true;
	public final boolean defaultDisabled = false;
	
	/**
	 * Seconds; loadSettings multiplies this by millisPerSecond, giving 30000 ms when no value is
	 * set.
	 */
	public final int defaultReadTimeoutSeconds = 30;
	
	public final boolean defaultHidden = false;

	public final int millisPerSecond = 1000;
	
	public final int defaultDisplayCount = 15;
	public final int zero = 0;

	/**
	 * Null until loadSettings sets both to the path of the versioned app directory.
	 */
	public String installDir = null;
	public String installDirPath = null;
	
	public final String splashImagePath = "images/splash.jpg";

	public final String enrichmentThresholdKey = "EnrichmentThreshold";

	public final String analysisInputDirKey = "AnalysisInputDir";
	public final String analysisOutputDirKey = "AnalysisOutputDir";
	public final String organismKey = "Organism";
	public final String analysisCorrelationTypeKey = "AnalysisCorrelationType";
	public final String correlationKey = "Correlation";
	public final String enrichColoringLowKey = "EnrichColoringLow";
	public final String enrichColoringHighKey = "EnrichColoringHigh";
	public final String cumEnrichColoringLowKey = "CumEnrichColoringLow";
	public final String cumEnrichColoringHighKey = "CumEnrichColoringHigh";

	public final String defaultOrganism = "Homo sapiens";
	public final String defaultCorrelationType = "Pearson";

	public final Double baseRangeValue = 15.0;
	public final Range bigRange = new Range(120.0, 7000.0);
	public final Range midRange = new Range(85.0, 600.0);
	/**
	 * Both ends derive from baseRangeValue: round(15.0) = 15, so this is Range(15.0, 45.0).
	 */
	public final Range narrowRange = new Range((double)Math.round(baseRangeValue), ((double)Math.round(baseRangeValue)) + 30);
	public final Color greenColor = new Color(40, 175, 40);
	public final Color yellowColor = new Color(233, 216, 61);
	public final Color redColor = new Color(225, 40, 40);
	public final Color blueColor = new Color(40, 40, 225);
	/**
	 * Refers to redColor, so both names share the same Color object.
	 */
	public final Color defaultColor = redColor;

	// value range
	public final Range hugeRange = new Range(100.0, 10000.0);

	// value range threshold
	public final Integer defaultMaxCount = 3000;
	public final String maxThresholdKey ="MaxThreshold";

	public final int defaultNumberOfEdgesToAutoLoad = 11;

	public final String wikiPathwaysDataPath = "/data/wikipathways/wikipathways_data_Homo_sapiens.tab";

	public final String archivePropsFile = "archive-props.json";
	public final String generalPropsFile = "general-props.json";

	/**
	 * Used as the age limit, in seconds, when carrying data files over from an earlier version:
	 * 30*24*60*60 = 2,592,000.
	 */
	public final int maxFileAgeSeconds = 30*24*60*60; // 30 days	
	
	public final String geneOntologyUrl = "http://geneontology.org/ontology/gene_ontology_edit.obo";
	/**
	 * These paths are relative to the app directory; DataCopyTask copies them from an earlier
	 * version's subdirectory.
	 */
	public final String geneOntologyPath = "data/go/gene_ontology_edit.obo";
	public final String geneInfoPath = "data/go/gene_info.gz";
	public final String gene2GoPath = "data/go/gene2go.gz";

	public final String gzipExtension = "gz";

	final String sessionInfoPrefix = "enviz-session-info-";
	
	public final String appsMenuName = "Apps.ENViz";
	public final String startMenuLabel = "Start ENViz";
	public final String aboutMenuLabel = "About ENViz";
	public final String helpMenuLabel = "Help";

	public final String sampleDatasetLabel = "Sample Dataset";

	// URL for ENViz data and documenation (tutorial) directory
	public final String dataPageUrl = "http://docs.example/ENViz/data.html";

	public final String tutorialFileName = "ENVizUserTutorial.pdf";

	private ENVizConfig() {
	}
	
	/**
	 * Reads user values from the core properties; each setting falls back to its default when its
	 * key is absent.
	 */
	final void loadSettings() {		   
		File installFolder = new File(FileUtils.getVersionedAppDir());
		installDir = installFolder.getPath();
		installDirPath = installFolder.getPath();

		// check for user saved values
		Properties props = CyUtils.getAppAdapter().getCoreProperties().getProperties();

		String edgeCountStr = props.getProperty(ENVizConfig.INSTANCE.numberOfEdgesToAutoLoadKey);
		if (edgeCountStr == null)
			numberOfEdgesToAutoLoad = ENVizConfig.INSTANCE.defaultNumberOfEdgesToAutoLoad;
		else
			numberOfEdgesToAutoLoad = Integer.parseInt(edgeCountStr);

		String spectrumStr = props.getProperty(ENVizConfig.INSTANCE.useSpectrumModelingKey);
		if (spectrumStr == null)
			useSpectrumModeling = true;
		else
			useSpectrumModeling = Boolean.parseBoolean(spectrumStr);

		String immediatelyStartStr = props.getProperty(ENVizConfig.INSTANCE.immediatelyStartKey);
		if (immediatelyStartStr == null)
			immediatelyStart = false;
		else
			immediatelyStart = Boolean.parseBoolean(immediatelyStartStr);
		
		String readTimeoutStr = props.getProperty(ENVizConfig.INSTANCE.readTimeoutKey);
		if (readTimeoutStr == null)
			readTimeout = ENVizConfig.INSTANCE.defaultReadTimeoutSeconds * ENVizConfig.INSTANCE.millisPerSecond;
		else
		{
			// Seconds are converted to milliseconds, so 45 becomes 45000; values above 2,147,483
			// seconds overflow int, and non-numeric text throws NumberFormatException.
			int readTimeoutValue = Integer.parseInt(readTimeoutStr)*ENVizConfig.INSTANCE.millisPerSecond;
			readTimeout = readTimeoutValue;
		}
		
		String oldDataFileHandlingStr = props.getProperty(ENVizConfig.INSTANCE.oldDataFileHandlingKey);
		// The default is set first, so an unrecognised label leaves LEAVE_OLD_VERSIONS in place
		// and the bad value is only printed.
		oldDataFileHandling = OldDataFileHandling.LEAVE_OLD_VERSIONS;
		if (oldDataFileHandlingStr != null)
		{
			try {
				oldDataFileHandling = OldDataFileHandling.fromLabel(oldDataFileHandlingStr);
			} catch (IllegalArgumentException iae)	{
				System.err.println("Illegal value '" + oldDataFileHandlingStr + "' specified for the '" + 
						ENVizConfig.INSTANCE.oldDataFileHandlingKey + "' property--values must be " +
						OldDataFileHandling.DELETE_OLD_VERSIONS + " or " + OldDataFileHandling.LEAVE_OLD_VERSIONS + ".");
			}
		}
	}

	public final int getNumberOfEdgesToAutoLoad() {
		return numberOfEdgesToAutoLoad;
	}

	public final boolean isUseSpectrumModeling() {
		return useSpectrumModeling;
	}

	public final boolean isImmediatelyStart() {
		return immediatelyStart;
	}

	public final int getReadTimeout() {
		return readTimeout;
	}

	public final OldDataFileHandling getOldDataFileHandling() {
		return oldDataFileHandling;
	}

	/**
	 * Filled only by loadSettings; before it runs, they read as 0, false and null.
	 */
	private int numberOfEdgesToAutoLoad;
	private boolean useSpectrumModeling;
	private boolean immediatelyStart;
	private int readTimeout;
	private OldDataFileHandling oldDataFileHandling;

}
