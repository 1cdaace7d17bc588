package com.telvizo.labs.enviz;

import com.telvizo.labs.enviz.data.NetworkView;
import com.telvizo.labs.enviz.data.SettingsMap;
import com.telvizo.labs.enviz.data.NetworkSettings;
import com.telvizo.labs.enviz.ui.menus.TaskFactoryAction;
import com.telvizo.labs.enviz.ui.tasks.OpenDataPageTaskFactory;
import com.telvizo.labs.enviz.ui.tasks.OpenTutorialTaskFactory;
import com.telvizo.labs.enviz.ui.tasks.ShowSplashTaskFactory;
import com.telvizo.labs.enviz.ui.tasks.StartENVizTaskFactory;
import com.telvizo.labs.enviz.ui.tasks.StatsTaskFactory;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.enviz.visualization.ViewManagerApi;
import com.telvizo.labs.enviz.visualization.go.GoBioEntityNodeViewTaskFactory;
import com.telvizo.labs.enviz.visualization.go.OpenGoPivotEdgeTaskFactory;
import com.telvizo.labs.enviz.visualization.go.GoNodeTaskFactory;
import com.telvizo.labs.enviz.visualization.pathway.PathwayDataSource;
import com.telvizo.labs.enviz.visualization.pathway.PathwayEdgeTaskFactory;
import com.telvizo.labs.enviz.visualization.pathway.PathwayNodeTaskFactory;
import com.telvizo.labs.enviz.visualization.pathway.PivotPathwaysTaskFactory;
import com.telvizo.labs.lsiutils.gui.MiscGUI;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.cytoscape.app.event.AppsFinishedStartingListener;
import org.cytoscape.app.swing.CySwingAppAdapter;
import org.cytoscape.application.swing.CyAction;
import org.cytoscape.service.util.AbstractCyActivator;
import org.cytoscape.service.util.CyServiceRegistrar;
import org.cytoscape.task.EdgeViewTaskFactory;
import org.cytoscape.task.NodeViewTaskFactory;
import org.cytoscape.work.TaskFactory;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator. start() only loads settings and registers AppsFinishedHandler. The static
 * helpers at the end give the listener classes in this package access to private steps and state.
 */
public class ENViz extends AbstractCyActivator {

    private File sessionFile;
    /**
     * Set to true by SessionLoadingListener, and to false by SessionViewRestorer and
     * SessionLoadCancelledHandler. ViewRebuildListener skips rebuilding while it is true.
     */
    private boolean restoringSession = false;
    /**
     * Volatile, so a value written through setStartInProgress from another thread is seen by
     * startENViz.
     */
    private volatile boolean startInProgress;
    private TaskFactoryAction menuAction;
    private BundleContext bundleContext;
    /** The general and archive settings, read from their files when the start first needs them. */
    private NetworkView generalProperties;
    private NetworkSettings archiveProperties;
    private boolean started;

    public final void start(BundleContext context) {

        this.bundleContext = context;

        // Saves our CySwingAppAdapter to the utils class
        CySwingAppAdapter adapter
                = getService(context, CySwingAppAdapter.class);

        org.cytoscape.utils.CyUtils.setAppAdapter(adapter);

        // Settings are loaded before the handler is registered, because launchOrShowMenu reads
        // IS_IMMEDIATELY_START from them.
        ENVizConfig.INSTANCE.loadSettings();
        
        // Tell Cytoscape that we want to register a callback service
        Properties props = new Properties();
        super.registerService(context, new AppsFinishedHandler(this), AppsFinishedStartingListener.class, props);
    }

    public final void shutDown() {
    }

    /**
     * Launch the main ENViz dialog if the user has indicated that it should be
     * displayed on startup and no previous version properties were found.
     * Otherwise, simply leave a hook on the Apps menu that he can use to start
     * the process.
     */
    private void launchOrShowMenu() {
        // Starts at once only when auto-start is on and no files from an older version are waiting
        // to be copied. Otherwise only the Start ENViz menu item is added.
        if (ENVizConfig.INSTANCE.isImmediatelyStart()) {
            boolean previousPropertiesFound = hasPreviousVersionProperties();
            if (!previousPropertiesFound) {
                startENViz();
            } else {
                // Add a new ENViz menu.
                addStartMenuAction();
            }
        } else {
            // Add a new ENViz menu.
            addStartMenuAction();
        }
    }

    /**
     * Launch ENViz. Check for the previous version's configuration and offer
     * to copy it over, then run the data copy task.
     */
    public final void startENViz() {
        // Don't continue if we are already running!
        if (startInProgress) {
            // A second call returns here until setStartInProgress clears the flag. This method
            // only reads the flag and never sets it.
            return;
        }
        // May show a yes/no dialog. The result is null when current files exist, no older version
        // has files, or the user declines.
        String copyFromVersion = detectPreviousVersion();

        TaskFactory taskFactory = new DataCopyTaskFactory(this, copyFromVersion);
        org.cytoscape.utils.CyUtils.getAppAdapter().getTaskManager().execute(taskFactory.createTaskIterator());
    }

    /**
     * Register the node and edge view task factories.
     */
    private void registerPathwayServices() {
        CyServiceRegistrar registrar = org.cytoscape.utils.CyUtils.getServiceRegistrar();

        Properties svcProperties = new Properties();
        // All six open factories share this one Properties object with preferredAction OPEN.
        svcProperties.put("preferredAction", "OPEN");
        registrar.registerService(new PathwayNodeTaskFactory(), NodeViewTaskFactory.class, svcProperties);
        registrar.registerService(new PivotPathwaysTaskFactory(), NodeViewTaskFactory.class, svcProperties);
        registrar.registerService(new PathwayEdgeTaskFactory(), EdgeViewTaskFactory.class, svcProperties);

        registrar.registerService(new GoNodeTaskFactory(), NodeViewTaskFactory.class, svcProperties);
        registrar.registerService(new GoBioEntityNodeViewTaskFactory(), NodeViewTaskFactory.class, svcProperties);
        registrar.registerService(new OpenGoPivotEdgeTaskFactory(), EdgeViewTaskFactory.class, svcProperties);

        // The statistics factory gets its own properties with a menu, title and tooltip instead of
        // preferredAction OPEN.
        Properties propsStat = makeProperties("Show hypergeometric distribution statistics for this edge.",
                "Enviz",
                "Enrichment Statistics");
        registrar.registerService(new StatsTaskFactory(), EdgeViewTaskFactory.class, propsStat);
    }

    private Properties makeProperties(String tooltip, String preferredMenu, String title) {
        Properties props = new Properties();
        props.put("tooltip", tooltip);    // mouse-over tooltip
        props.put("preferredMenu", preferredMenu);
        props.put("title", title);
        return props;
    }

    /**
     * Register the WikiPathways data files of the supported species.
     */
    private void loadPathways() {

        PathwayDataSource.DEFAULT.registerFile("Anopheles gambiae", "wikipathways/wikipathways_data_Anopheles_gambiae.tab");
        PathwayDataSource.DEFAULT.registerFile("Arabidopsis thaliana", "wikipathways/wikipathways_data_Arabidopsis_thaliana.tab");
        PathwayDataSource.DEFAULT.registerFile("Bacillus subtilis", "wikipathways/wikipathways_data_Bacillus_subtilis.tab");
        PathwayDataSource.DEFAULT.registerFile("Bos taurus", "wikipathways/wikipathways_data_Bos_taurus.tab");
        PathwayDataSource.DEFAULT.registerFile("Caenorhabditis elegans", "wikipathways/wikipathways_data_Caenorhabditis_elegans.tab");
        PathwayDataSource.DEFAULT.registerFile("Canis familiaris", "wikipathways/wikipathways_data_Canis_familiaris.tab");
        PathwayDataSource.DEFAULT.registerFile("Danio rerio", "wikipathways/wikipathways_data_Danio_rerio.tab");
        PathwayDataSource.DEFAULT.registerFile("Drosophila melanogaster", "wikipathways/wikipathways_data_Drosophila_melanogaster.tab");
        PathwayDataSource.DEFAULT.registerFile("Equus caballus", "wikipathways/wikipathways_data_Equus_caballus.tab");
        PathwayDataSource.DEFAULT.registerFile("Gallus gallus", "wikipathways/wikipathways_data_Gallus_gallus.tab");
        PathwayDataSource.DEFAULT.registerFile("Homo sapiens", "wikipathways/wikipathways_data_Homo_sapiens.tab");
        PathwayDataSource.DEFAULT.registerFile("Mus musculus", "wikipathways/wikipathways_data_Mus_musculus.tab");
        PathwayDataSource.DEFAULT.registerFile("Mycobacterium tuberculosis", "wikipathways/wikipathways_data_Mycobacterium_tuberculosis.tab");
        PathwayDataSource.DEFAULT.registerFile("Oryza sativa", "wikipathways/wikipathways_data_Oryza_sativa.tab");
        PathwayDataSource.DEFAULT.registerFile("Pan troglodytes", "wikipathways/wikipathways_data_Pan_troglodytes.tab");
        PathwayDataSource.DEFAULT.registerFile("Rattus norvegicus", "wikipathways/wikipathways_data_Rattus_norvegicus.tab");
        PathwayDataSource.DEFAULT.registerFile("Saccharomyces cerevisiae", "wikipathways/wikipathways_data_Saccharomyces_cerevisiae.tab");
        PathwayDataSource.DEFAULT.registerFile("Sus scrofa", "wikipathways/wikipathways_data_Sus_scrofa.tab");
        PathwayDataSource.DEFAULT.registerFile("Zea mays", "wikipathways/wikipathways_data_Zea_mays.tab");
    }

    private void unregisterMenuAction() {
        // menuAction is null until addStartMenuAction runs, and then nothing is unregistered. It
        // is not reset afterwards, so a repeated call targets the same object again.
        if (menuAction != null) {
            org.cytoscape.utils.CyUtils.getServiceRegistrar().unregisterService(menuAction, CyAction.class);
        }
    }

    /**
     * Add the "Start ENViz" menu item, which runs the ENViz start up task.
     */
    private void addStartMenuAction() {
        // The same "Apps.ENViz" path is used in registerMenuActions, so all items share one
        // submenu.
        String menuParent = "Apps.ENViz";
        Map props = createMenuMap(
                "Bring up the ENViz control panel and start ENViz.",
                menuParent,
                "Start ENViz"
        );
        // The reference is kept so that unregisterMenuAction can remove this item later.
        menuAction = new TaskFactoryAction(new StartENVizTaskFactory(this), props);
        org.cytoscape.utils.CyUtils.getServiceRegistrar().registerService(menuAction, CyAction.class, new Properties());
    }

    /**
     * Register the Help, Sample Dataset and About ENViz menu items.
     */
    private void registerMenuActions() {
        CyServiceRegistrar ser = org.cytoscape.utils.CyUtils.getAppAdapter().getCyServiceRegistrar();

        String menuParent = "Apps.ENViz";

        // add the Tutorial action
        Map menuProps = createMenuMap(
                "ENViz Help Documents.",
                menuParent,
                "Help"
        );
        ser.registerService(new TaskFactoryAction(new OpenTutorialTaskFactory(), menuProps), CyAction.class, new Properties());

        // add the sample data action
        menuProps = createMenuMap(
                "ENViz Sample Data Set.",
                menuParent,
                "Sample Dataset"
        );
        ser.registerService(new TaskFactoryAction(new OpenDataPageTaskFactory(), menuProps), CyAction.class, new Properties());

        // add the splash action
        menuProps = createMenuMap(
                "Version information about ENViz.",
                menuParent,
                "About ENViz"
        );
        ser.registerService(new TaskFactoryAction(new ShowSplashTaskFactory(), menuProps), CyAction.class, new Properties());
    }

    private Map createMenuMap(String toolTip, String menuParent, String title) {
        // The initial capacity matches the three keys put below.
        Map menuProps = new HashMap(3);
        menuProps.put("tooltip", toolTip);    // mouse-over tooltip
        menuProps.put("preferredMenu", menuParent);
        menuProps.put("title", title);
        return menuProps;
    }

    /**
     * Fetch the general properties. If the property file exists, load it into
     * the property object.
     *
     * @return a properties map with preloaded ENViz configuration settings
     */
    private NetworkView getGeneralProperties() {
        // Each call returns a new SettingsMap.
        SettingsMap general = new SettingsMap();
        loadProperties(general, ENVizConfig.INSTANCE.generalPropsFile, "general");
        return general;
    }

    /**
     * Fetch the archive properties. If the property file exists, load it into
     * the property object.
     *
     * @return a properties map with preloaded ENViz archive menu definitions
     */
    private NetworkSettings getArchiveProperties() {
        // The archive is the shared NetworkSettings.DEFAULT, so loading fills that singleton and
        // every call returns the same object.
        NetworkSettings archive = NetworkSettings.DEFAULT;
        loadProperties(archive, ENVizConfig.INSTANCE.archivePropsFile, "archive");
        return archive;
    }

    /**
     * Load the properties object from the given file if that file exists.
     *
     * @param props the properties object to fill
     * @param filename the name of the properties file
     * @param propsType the end user-friendly blurb describing the properties
     * type
     */
    private void loadProperties(NetworkView props, String filename, String propsType) {
        // When the file is absent, props is returned unchanged. A load failure is shown but not
        // rethrown, so the caller still gets the object.
        if (FileUtils.fileExists(filename, true)) {
            try {
                props.loadFromFile(filename, true);
            } catch (Exception ex) {
                String gPropFile = FileUtils.resolveAppPath(filename);
                MessageDialogs.showError("We couldn't open the ENViz " + propsType + " properties file '" + gPropFile + "'. Error: "
                        + ex.getClass().getName() + ":" + ex.getMessage());
            }
        }
    }

    /**
     * True only when neither current file exists and some supported version folder holds one. An
     * existing current file gives false, so auto-start proceeds.
     */
    private boolean hasPreviousVersionProperties() {
        // if at least one of the property files exists, nothing else to do
        if (FileUtils.fileExists(ENVizConfig.INSTANCE.archivePropsFile, true)
                || FileUtils.fileExists(ENVizConfig.INSTANCE.generalPropsFile, true)) {
            return false;
        }

        // check the versions folders to see if properties exists in any of them
        for (String version : ENVizConfig.SUPPORTED_VERSIONS) {
            // Versions are checked in SUPPORTED_VERSIONS order, and the first folder holding
            // either file wins.
            if (FileUtils.fileExists(FileUtils.getNamedSubdir(version) + ENVizConfig.INSTANCE.archivePropsFile, false)
                    || FileUtils.fileExists(FileUtils.getNamedSubdir(version) + ENVizConfig.INSTANCE.generalPropsFile, false)) {
                return true;
            }
        }

        return false;
    }

    private String detectPreviousVersion() {
        // if at least one of the property files exists, nothing else to do
        if (FileUtils.fileExists(ENVizConfig.INSTANCE.archivePropsFile, true)
                || FileUtils.fileExists(ENVizConfig.INSTANCE.generalPropsFile, true)) {
            // Null means there is nothing to copy, and the copy task is given null.
            return null;
        }

        // if none of the current property files exist, check if property files
        // exists in any of the supported versions
        for (String version : ENVizConfig.SUPPORTED_VERSIONS) {
            if (FileUtils.fileExists(FileUtils.getNamedSubdir(version) + ENVizConfig.INSTANCE.archivePropsFile, false)
                    || FileUtils.fileExists(FileUtils.getNamedSubdir(version) + ENVizConfig.INSTANCE.generalPropsFile, false)) {
                int response = MiscGUI.presentYesNoDialog(
                        "ENViz",
                        "Copy Previous Version Properties",
                        "It looks like you're running a new version of ENViz.\n"
                        + "Do you want to copy your ENViz property settings from ENViz version "
                        + version
                        + " to your new ENViz version " + "3.1.5" + "?",
                        org.cytoscape.utils.CyUtils.getMainFrame(),
                        null
                );
                // if 'yes', return the previous version so the properties
                // files can be copied over
                if (response == JOptionPane.YES_OPTION) {
                    // The matching version is handed to the copy task.
                    return version;
                }
                // Any other answer ends the search, so later versions in the list are never
                // offered.
                break;
            }
        }

        return null;
    }

    /**
     * Package-level wrappers let the handler and listener classes reach private methods and fields
     * through an ENViz reference.
     */
    static final void launchOrShowMenu(ENViz viz) {
        viz.launchOrShowMenu();
    }

    static final void loadPathways(ENViz viz) {
        viz.loadPathways();
    }

    static final NetworkView getGeneralProperties(ENViz viz) {
        return viz.getGeneralProperties();
    }

    static final NetworkSettings getArchiveProperties(ENViz viz) {
        return viz.getArchiveProperties();
    }

    static final void registerPathwayServices(ENViz viz) {
        viz.registerPathwayServices();
    }

    static final void registerMenuActions(ENViz viz) {
        viz.registerMenuActions();
    }

    /**
     * Each setter returns the value it was given.
     */
    static final boolean setStartInProgress(ENViz viz, boolean startInProgress) {
        viz.startInProgress = startInProgress;
        return startInProgress;
    }

    static final void unregisterMenuAction(ENViz viz) {
        viz.unregisterMenuAction();
    }

    static final BundleContext getBundleContext(ENViz viz) {
        return viz.bundleContext;
    }

    static final boolean isRestoringSession(ENViz viz) {
        return viz.restoringSession;
    }

    static final File setSessionFile(ENViz viz, File file) {
        viz.sessionFile = file;
        return file;
    }

    static final File getSessionFile(ENViz viz) {
        return viz.sessionFile;
    }

    static final boolean setRestoringSession(ENViz viz, boolean restoringSession) {
        viz.restoringSession = restoringSession;
        return restoringSession;
    }

    /**
     * Once every app has started: the pathway files and services and the menu items are registered,
     * then ENViz starts at once or waits for its Start menu item.
     */
    static final void onAppsFinishedStarting(ENViz viz) {
        viz.loadPathways();
        viz.registerPathwayServices();
        viz.registerMenuActions();
        viz.launchOrShowMenu();
    }

    /** The start has begun: a second start waits, and the Start menu item goes away. */
    static final void startUp(ENViz viz) {
        setStartInProgress(viz, true);
        viz.unregisterMenuAction();
    }

    static final NetworkView getLoadedGeneralProperties(ENViz viz) {
        if (viz.generalProperties == null) {
            viz.generalProperties = viz.getGeneralProperties();
        }
        return viz.generalProperties;
    }

    static final NetworkSettings getLoadedArchiveProperties(ENViz viz) {
        if (viz.archiveProperties == null) {
            viz.archiveProperties = viz.getArchiveProperties();
        }
        return viz.archiveProperties;
    }

    /** Both settings are read before the control panel is built on them. */
    static final void loadAllProperties(ENViz viz) {
        getLoadedGeneralProperties(viz);
        getLoadedArchiveProperties(viz);
    }

    static final void finishSetup(ENViz viz) {
        setStartInProgress(viz, false);
    }

    static final boolean setStarted(ENViz viz, boolean started) {
        viz.started = started;
        return started;
    }

    /** Brings the control panel's tab to the front. */
    static final void afterStartup(ENViz viz) {
        ViewManagerApi.defaultInstance.selectPanelComponent("com.telvizo.labs.ENViz");
    }

}
