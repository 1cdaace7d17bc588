package com.telvizo.labs.enviz.enrichment;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.EnumMap;

/**
 * EnrichmentWrapper class is a wrapper for the actual implementation (provided by the EnrichmentNetwork class). 
 *
 */
public class EnrichmentWrapper {    
    
    /**
     * Listeners are registered under the "Analysis Finished" property only. The name must match
     * the one fired in run.
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    
    /**
     * -1 means run has not completed. The counts are set only after a successful run.
     */
    private int geneCount = -1;
    
    private int pivotCount = -1;
    
    private int annotationCount = -1;
    
    /**
     * Add analysis finished listener.
     * @param aPropertyChangeListener 
     */
    public final void addAnalysisFinishedListener(PropertyChangeListener aPropertyChangeListener){
        propertyChangeSupport.addPropertyChangeListener("Analysis Finished",aPropertyChangeListener);
    }//end method() addAnalysisFinishedListener
    
    
    /**
     * Handle calling execution of analysis.
     * @param aAnalysisInput
     * @throws IOException 
     */
    public final void run(AnalysisInput aAnalysisInput) throws IOException { 
	System.err.println("begin EnrichmentWrapper.run()");
        // The constructor reads and validates all inputs, so bad files throw here, before any
        // analysis work starts.
        EnrichmentNetwork aEnrichmetAlgorithm = new EnrichmentNetwork(aAnalysisInput);
	System.err.println("About to being EnrichmentNetwork.run()");
        aEnrichmetAlgorithm.run();        
	System.err.println("Finished EnrichmentNetwork.run()");
        geneCount = aEnrichmetAlgorithm.getGeneCount();
        pivotCount = aEnrichmetAlgorithm.getPivotCount();
        annotationCount = aEnrichmetAlgorithm.getAnnotationCount();
        
        EnumMap<MHGAnalysisFileTypes,String> aAnalysisFiles = getAnalysisFiles();
        // The old value is null, so the event always fires. The map lists zip entry names, not
        // paths.
        propertyChangeSupport.firePropertyChange("Analysis Finished",null,aAnalysisFiles);        
    }//end method() run
    
    
    /**
     * Helper method that maps each analysis file type to its file name.
     * @return map containing names of analysis files.
     */
    private EnumMap<MHGAnalysisFileTypes,String> getAnalysisFiles(){
        // The names here must match the entry names written by EnrichmentNetwork.writeOutput.
        EnumMap<MHGAnalysisFileTypes,String> aAnalysisFiles = new EnumMap<MHGAnalysisFileTypes,String>(MHGAnalysisFileTypes.class);
        aAnalysisFiles.put(MHGAnalysisFileTypes.POSITIVE_ENRICHMENT,"enrichments.positive.tab");
        aAnalysisFiles.put(MHGAnalysisFileTypes.NEGATIVE_ENRICHMENT,"enrichments.negative.tab");
        aAnalysisFiles.put(MHGAnalysisFileTypes.CORRELATION,"correlation.tab");
        aAnalysisFiles.put(MHGAnalysisFileTypes.POSITIVE_THRESHOLDS,"mHG_Threshold.positive.tab");
        aAnalysisFiles.put(MHGAnalysisFileTypes.NEGATIVE_THRESHOLDS,"mHG_Threshold.negative.tab");
        aAnalysisFiles.put(MHGAnalysisFileTypes.POSITIVE_LOWER_B,"mHG_lower_b.positive.tab");
        aAnalysisFiles.put(MHGAnalysisFileTypes.NEGATIVE_LOWER_B,"mHG_lower_b.negative.tab");
        aAnalysisFiles.put(MHGAnalysisFileTypes.ANNOTATION_SIZES,"mHG_upper_B.tab");
        aAnalysisFiles.put(MHGAnalysisFileTypes.ANALYSIS_STATISTICS,"analysis_statistics.json");       
        return aAnalysisFiles;
    }//end method() getAnalysisFiles
}//end class EnrichmentWrapper
