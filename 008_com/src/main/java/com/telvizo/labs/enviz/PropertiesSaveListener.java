package com.telvizo.labs.enviz;

import com.telvizo.labs.enviz.data.NetworkView;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.OnOffSwitch;
import com.telvizo.labs.enviz.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.cytoscape.application.events.CyShutdownEvent;
import org.cytoscape.application.events.CyShutdownListener;

/**
 * Handle saving our properties files when Cytoscape shuts down. The original
 * file is moved aside while the new one is written, renamed back if writing
 * fails, and deleted afterwards.
 */
class PropertiesSaveListener implements CyShutdownListener {

    /**
     * generalProps and archiveProps are the live objects. The two original copies taken in the
     * constructor are the baseline for detecting changes at shutdown.
     */
    private final NetworkView generalProps;
    private final NetworkView archiveProps;
    private final NetworkView originalGeneralProps;
    private final NetworkView originalArchiveProps;
    private final boolean forceGeneral;
    private final boolean forceArchive;

    final ENViz viz;

    public PropertiesSaveListener(
            ENViz viz,
            NetworkView generalProps,
            NetworkView archiveProps,
            boolean forceGeneral,
            boolean forceArchive
    ) {
        this.viz = viz;
        this.generalProps = generalProps;
        // Changes made before this listener is built count as unchanged, because only later
        // differences from this snapshot trigger a save.
        this.originalGeneralProps = generalProps.copyObject();
        this.archiveProps = archiveProps;
        this.originalArchiveProps = archiveProps.copyObject();
        this.forceGeneral = forceGeneral;
        this.forceArchive = forceArchive;
    }

    /**
     * Save the general and archive properties in two different files if they
     * have changed or saving is forced.
     *
     * @param e not used
     */
    @Override
    public final void handleEvent(CyShutdownEvent e) {

        // Each file is checked and saved on its own, so a failed general save still lets the
        // archive save run. The boolean result of saveProperties is not used here.
        if (!originalGeneralProps.equals(generalProps) || forceGeneral) {
            saveProperties(generalProps, ENVizConfig.INSTANCE.generalPropsFile, "general");
        }

        if (!originalArchiveProps.equals(archiveProps) || forceArchive) {
            saveProperties(archiveProps, ENVizConfig.INSTANCE.archivePropsFile, "archive");
        }
    }

    /**
     * Save our settings in a JSON file. The existing file is moved aside
     * first; if writing the new one fails, it is renamed back to its original
     * name. The moved copy is deleted afterwards.
     *
     * @param props the ENViz properties to save
     * @param filename the name of the properties file
     * @param propsType the end user-friendly blurb describing the properties
     * type
     * @return true if the properties were saved successfully
     */
    private boolean saveProperties(NetworkView props, String filename, String propsType) {
        File newPropsFile = new File(FileUtils.resolveAppPath(filename));
        File oldPropsFile = null;
        // With no existing file, oldPropsFile stays null, so nothing is restored or deleted later.
        if (newPropsFile.exists()) {
            // move the original file aside
            try {
                oldPropsFile = FileUtils.renameToUnique(newPropsFile);
            } catch (IOException ex) {
                MessageDialogs.showError("We couldn't move the ENViz " + propsType + " properties file to save it. Error: " + ex.getMessage());
                // Returns without writing, which leaves the existing file in place under its own
                // name.
                return false;
            }
        }
        try {
            // write the properties to the ENViz properties file
            props.writeToFile(filename, OnOffSwitch.ON);
        } catch (Exception ex) {
            MessageDialogs.showError("We couldn't write the ENViz " + propsType + " properties file. Error: "
                    + ex.getClass().getName() + ":" + ex.getMessage());
            ex.printStackTrace();
            // Puts the original file back under its name so a failed write keeps the previous
            // settings.
            if (oldPropsFile != null) {
                if (!oldPropsFile.renameTo(newPropsFile)) {
                    MessageDialogs.showError("We couldn't rename the original " + propsType + " properties file back!");
                    // keep the moved copy on disk so the previous settings are not lost
                    oldPropsFile = null;
                }
            }
            return false;
        } finally {
            // Runs after both outcomes. Once the file has been renamed back, the moved copy no
            // longer exists and the exists() check skips deletion.
            if (oldPropsFile != null) {
                if (oldPropsFile.exists()) {
                    if (!oldPropsFile.delete()) {
                        MessageDialogs.showError("We couldn't delete the ENViz " + propsType + " properties file saved to '" + oldPropsFile.getAbsolutePath() + "'.");
                    }
                }
            }
        }

        return true;
    }

}
