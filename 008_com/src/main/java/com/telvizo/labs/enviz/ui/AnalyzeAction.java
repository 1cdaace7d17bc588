/*
 * Backs the single Analyze button. It watches the input and output path settings so its enabled
 * state and tooltip match whether an analysis can run. On click it does one of three things:
 * reports what is missing, offers to generate an annotations file that does not exist yet, or
 * builds an AnalysisInput and runs an enrichment task. The last built input is kept so that
 * AnalyzeChangeListener, notified by the analysis service, can read it and call back into
 * onAnalysisFinished.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.utils.MessageDialogs;

import com.telvizo.labs.enviz.analysis.AnalysisService;
import com.telvizo.labs.enviz.analysis.EnrichmentTaskFactory;
import com.telvizo.labs.enviz.enrichment.AnalysisInput;
import com.telvizo.labs.enviz.enrichment.AnalysisInputImpl;
import com.telvizo.labs.enviz.ui.model.ControlInputPath;
import com.telvizo.labs.enviz.ui.model.DataInputPath;
import com.telvizo.labs.enviz.ui.model.EnrichmentInputPath;
import com.telvizo.labs.enviz.ui.model.LogOutputPath;
import com.telvizo.labs.enviz.ui.model.PermutationSettings;
import com.telvizo.labs.enviz.ui.model.ReportOutputPath;
import com.telvizo.labs.enviz.ui.model.SampleInputPath;
import com.telvizo.labs.lsiutils.gui.MiscGUI;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

import org.cytoscape.utils.CyUtils;
import org.cytoscape.work.TaskFactory;

class AnalyzeAction extends AbstractAction implements PropertyChangeListener {
    private static final long serialVersionUID = -6710952001500049617L;
    private EnvizControlPanel owner;
    /**
     * Holds the input last handed to the task factory. It is null until analyze first builds one,
     * and is read through getInput.
     */
    private AnalysisInput input;

    /**
     * Created eagerly when the class loads, so the constructor's listener registrations happen
     * once for this instance.
     */
    public static final AnalyzeAction INSTANCE = new AnalyzeAction();

    private AnalyzeAction() {
        super("Analyze");

        // Any path change in these five settings, or a change in whether the results file exists,
        // re-runs updateState.
        EnrichmentInputPath.INSTANCE.addPathListener("PathChanged", this);
        SampleInputPath.INSTANCE.addPathListener("PathChanged", this);
        DataInputPath.INSTANCE.addPathListener("PathChanged", this);
        ControlInputPath.INSTANCE.addPathListener("PathChanged", this);
        LogOutputPath.INSTANCE.addPathListener("PathChanged", this);
        LogOutputPath.INSTANCE.addPathListener("PathExists", this);
        // Analysis service events go to a separate listener, which either finishes the current run
        // or clears its cancel flag.
        AnalysisService.DEFAULT.addListener(new AnalyzeChangeListener(this));
    }

    final void setOwner(EnvizControlPanel controlPanel) {
        this.owner = controlPanel;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent pathEvent) {
        updateState();
    }

    public final void updateState() {
        boolean canAnalyze = canAnalyze();
        if(canAnalyze) {
            putValue("ShortDescription", "Peform the enrichment analysis on the given data files");
        }
        else {
            putValue("ShortDescription", "<HTML><strong>Enabled</strong> after choosing location for results, an organism, and choosing correlation & annotation files or primary, pivot, and annotation files</EM></HTML>");
        }
        setEnabled(canAnalyze);
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        analyze((Component) actionEvent.getSource());
    }

    private void analyze(Component parentComponent) {
        // Checks run in order. A missing path is reported before a placeholder organism, and an
        // annotations file that is not yet on disk leads to generation instead of analysis.
        if(!hasRequiredPaths()) {
            showMissingFieldsMessage();
        }
        else if(owner.isPlaceholderOrganism()) {
            MessageDialogs.showErrorIn(parentComponent, "We can't perform an analysis without an organism being defined.");
        }
        else if(!DataInputPath.INSTANCE.isExisting()) {
            int gen = MiscGUI.presentYesNoDialog(null, "Generate Annotations?", 
                    "Your Annotations file doesn't exist yet. Do you want ENViz to generate it?", 
                    parentComponent, null);
            // 0 is the "yes" answer
            if(gen != 0) {
                return;
            }
            MiscGUI.presentMessageDialog(null, "Generation Instructions", 
                    "Use the menu that pops up above (after you exit this message) to choose annotation generation options.", 
                    parentComponent);

            // No analysis runs on this branch; the annotations file is generated instead, and a
            // later click is needed to analyze.
            owner.getLegendPanel().generateAnnotations();
        }
        else {
            // The input is stored in the field before the task starts, so the service listener
            // reads this run's cancel flag and output file.
            input = buildInput();
            TaskFactory factory = new EnrichmentTaskFactory(input);
            CyUtils.getAppAdapter().getTaskManager().execute(factory.createTaskIterator());
        }
    }
    
    private final AnalysisInput buildInput() {
        AnalysisInput input = new AnalysisInputImpl();
        input.setOutputFile(LogOutputPath.INSTANCE.getPath());
        input.setAnnotationFile(DataInputPath.INSTANCE.getPath());
        // A correlation matrix path takes precedence: when it is set, the primary and pivot paths
        // are not passed on, even if they are filled in.
        if(ControlInputPath.INSTANCE.hasPath()) {
            input.setCorrelationDataFile(ControlInputPath.INSTANCE.getPath());
        }
        else {
            input.setPrimaryDataFile(EnrichmentInputPath.INSTANCE.getPath());
            input.setPivotDataFile(SampleInputPath.INSTANCE.getPath());
        }
        input.setOrganism(owner.getOrganism());
        input.setCorrelationType(owner.getCorrelationType());

        // The p-value threshold is fixed here and is not read from the panel.
        input.setPValueThreshold(0.0001f);
        input.setMhgMaxIndex(owner.getMaxThreshold());
        
        input.setNumOfSimulations(PermutationSettings.INSTANCE.getNumPermutations());
        input.setSignificancePivotThreshold((float) PermutationSettings.INSTANCE.getEnrichScoreThreshold());
        input.setNumOfBetterAllowed(PermutationSettings.INSTANCE.getRandScoresAboveThreshold());
        input.setRunSimulations(PermutationSettings.INSTANCE.isDoPermutationFiltering());

        System.err.println("do simulations?" + PermutationSettings.INSTANCE.isDoPermutationFiltering());
        System.err.println("num sims: " + PermutationSettings.INSTANCE.getNumPermutations());
        System.err.println("enrich score threshold: " + PermutationSettings.INSTANCE.getEnrichScoreThreshold());
        System.err.println("rand scores threshold: " + PermutationSettings.INSTANCE.getRandScoresAboveThreshold());

        return input;
    }

    /**
     * Points both the log and report settings at the finished output file and refreshes their
     * existence state. The success message appears only if the report setting then reports the
     * file as existing.
     */
    private void onAnalysisFinished(String path) {
        LogOutputPath.INSTANCE.setPath(path);
        ReportOutputPath.INSTANCE.setPath(path);
        LogOutputPath.INSTANCE.refreshExists(path);
        ReportOutputPath.INSTANCE.refreshExists(path);

        if(ReportOutputPath.INSTANCE.isExisting()) {
            MessageDialogs.showInfo("Analysis completed successfully!");
        }
    }
    
    /**
     * Short-circuit evaluation means owner is read only after hasRequiredPaths succeeds.
     */
    private boolean canAnalyze() {
        return hasRequiredPaths() && !owner.isPlaceholderOrganism();
    }
    
    /**
     * Requires the results and annotations paths, plus either a correlation matrix or both primary
     * and pivot data. For example, results, annotations and primary alone give false.
     */
    private boolean hasRequiredPaths() {
        if(!LogOutputPath.INSTANCE.hasPath() || !DataInputPath.INSTANCE.hasPath()) {
            return false;
        }
        return ControlInputPath.INSTANCE.hasPath() || 
               ((EnrichmentInputPath.INSTANCE.hasPath() && SampleInputPath.INSTANCE.hasPath()));
    }

    /**
     * Names only the first gap found, checked in order: results, then annotations, then the
     * primary/pivot pair. With results and annotations set but no primary, pivot or matrix, the
     * last branch asks for both data files or a matrix.
     */
    private void showMissingFieldsMessage() {
        String missing = null;
        if(!LogOutputPath.INSTANCE.hasPath()) {
            missing = "Analysis Results";
        }
        else if(!DataInputPath.INSTANCE.hasPath()) {
            missing = "Annotations";
        }
        else if(!EnrichmentInputPath.INSTANCE.hasPath() && SampleInputPath.INSTANCE.hasPath()) {
            missing = "Primary Data";
        }
        else if(EnrichmentInputPath.INSTANCE.hasPath() && !SampleInputPath.INSTANCE.hasPath()) {
            missing = "Pivot Data";
        }
        else {
            missing = "Primary Data & Pivot Data, or Correlation Matrix";
        }

        MessageDialogs.showError("You can't perform an analysis until you fill in the " + missing + " field(s).");
    }
    
    /**
     * These static accessors let AnalyzeChangeListener reach the private input field and the
     * completion method.
     */
    static final AnalysisInput getInput(AnalyzeAction action) {
        return action.input;
    }
    
    static final void finishAnalysis(AnalyzeAction action, String path) {
        action.onAnalysisFinished(path);
    }
}
