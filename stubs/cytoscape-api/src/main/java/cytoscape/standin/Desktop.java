/*
 * Runs apps in one in-process Swing window in place of the Cytoscape desktop and its OSGi
 * container. Services registered through the registrar become menu actions and side panels, and
 * network views become tabs. Session, start-up and shutdown steps only fire the matching events to
 * the apps.
 */
package cytoscape.standin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.cytoscape.app.event.AppsFinishedStartingEvent;
import org.cytoscape.app.swing.CySwingAppAdapter;
import org.cytoscape.application.CyApplicationConfiguration;
import org.cytoscape.application.CyApplicationManager;
import org.cytoscape.application.events.CyShutdownEvent;
import org.cytoscape.application.events.SetCurrentNetworkViewEvent;
import org.cytoscape.application.swing.CyAction;
import org.cytoscape.application.swing.CyNetworkViewDesktopMgr;
import org.cytoscape.application.swing.CySwingApplication;
import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.application.swing.CytoPanelComponent;
import org.cytoscape.application.swing.CytoPanelName;
import org.cytoscape.equations.EquationCompiler;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNetworkFactory;
import org.cytoscape.model.CyNetworkManager;
import org.cytoscape.property.CyProperty;
import org.cytoscape.service.util.CyServiceRegistrar;
import org.cytoscape.session.CySession;
import org.cytoscape.session.events.SessionAboutToBeLoadedEvent;
import org.cytoscape.session.events.SessionAboutToBeSavedEvent;
import org.cytoscape.session.events.SessionLoadedEvent;
import org.cytoscape.session.events.SessionSavedEvent;
import org.cytoscape.util.swing.OpenBrowser;
import org.cytoscape.view.layout.CyLayoutAlgorithmManager;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.CyNetworkViewFactory;
import org.cytoscape.view.model.CyNetworkViewManager;
import org.cytoscape.view.vizmap.VisualMappingFunctionFactory;
import org.cytoscape.view.vizmap.VisualMappingManager;
import org.cytoscape.view.vizmap.VisualStyleFactory;
import org.cytoscape.work.SynchronousTaskManager;
import org.cytoscape.work.TaskManager;
import org.cytoscape.work.TunableSetter;
import org.osgi.framework.BundleActivator;

// Stand-in for the Cytoscape 3 desktop: an in-memory host that starts an app's bundle activator, serves it the app API and shows a window with side panels, menus and network views.
public class Desktop implements CySwingAppAdapter, CySwingApplication, CyApplicationManager, CyProperty<Properties>,
        CyApplicationConfiguration, OpenBrowser, CyNetworkViewDesktopMgr {
    private static final AtomicLong SUIDS = new AtomicLong(1);

    final Registrar registrar = new Registrar(this);
    private final Networks networks = new Networks(this);
    private final Styles styles = new Styles();
    private final Tasks tasks = new Tasks();
    private final GridLayout layouts = new GridLayout();
    private final Equations equations = new Equations();
    private final Map<Mapping.Kind, VisualMappingFunctionFactory> mappingFactories = new EnumMap<>(Mapping.Kind.class);
    private final Properties coreProperties;
    private final File configDirectory;
    private final Map<CytoPanelName, SidePanel> sidePanels = new EnumMap<>(CytoPanelName.class);
    private final JTabbedPane viewTabs = new JTabbedPane();
    private final List<CyAction> actions = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private JFrame frame;
    private CyNetwork currentNetwork;
    /** Set on the event thread while a new view's tab is put in front, which made that view current already. */
    private boolean addingTab;

    /**
     * A desktop whose settings and app files live in configDirectory; its core properties are read
     * from cytoscape3.props there, with the system properties as defaults.
     */
    public Desktop(File configDirectory) throws IOException {
        this.configDirectory = configDirectory;
        coreProperties = new Properties(System.getProperties());
        File props = new File(configDirectory, "cytoscape3.props");
        if (props.isFile())
            try (InputStream in = new FileInputStream(props)) {
                coreProperties.load(in);
            }
        for (Mapping.Kind k : Mapping.Kind.values())
            mappingFactories.put(k, Mapping.factory(k));
        for (CytoPanelName n : CytoPanelName.values())
            sidePanels.put(n, new SidePanel());
        registrar.registerService(registrar, CyServiceRegistrar.class, new Properties());
        registrar.registerService(this, CySwingAppAdapter.class, new Properties());
        registrar.registerService(this, CyApplicationConfiguration.class, new Properties());
        registrar.registerService(this, OpenBrowser.class, new Properties());
        registrar.registerService(this, CyNetworkViewDesktopMgr.class, new Properties());
        registrar.registerService(tasks.synchronous(), SynchronousTaskManager.class, new Properties());
        registrar.registerService(layouts, TunableSetter.class, new Properties());
        registrar.registerService(equations, EquationCompiler.class, new Properties());
        // The view of the tab a user picks becomes current.
        viewTabs.addChangeListener(e -> {
            if (!addingTab && viewTabs.getSelectedComponent() != null)
                setCurrentNetworkView(((ViewCanvas) viewTabs.getSelectedComponent()).view);
        });
    }

    static Long nextSuid() {
        return SUIDS.getAndIncrement();
    }

    /** Starts an app as the container would: its activator gets a bundle context of this desktop. */
    public void startApp(BundleActivator activator) throws Exception {
        activator.start(Bundles.context(this, activator.getClass()));
    }

    /** Tells the apps that every app has started. */
    public void appsFinishedStarting() {
        registrar.fireEvent(new AppsFinishedStartingEvent(this));
    }

    /** Saves a session: asks the apps for their files and keeps copies of them with the open views. */
    public CySession saveSession() throws IOException {
        // Unlike Cytoscape, which writes a session file, this copies each app's files into a new
        // temporary directory and returns a session holding only the open views and those copies.
        SessionAboutToBeSavedEvent e = new SessionAboutToBeSavedEvent(this);
        registrar.fireEvent(e);
        Path dir = Files.createTempDirectory("session-");
        Map<String, List<File>> copies = new HashMap<>();
        for (Map.Entry<String, List<File>> app : e.getAppFileListMap().entrySet()) {
            List<File> files = new ArrayList<>();
            for (File f : app.getValue())
                files.add(Files.copy(f.toPath(), dir.resolve(f.getName())).toFile());
            copies.put(app.getKey(), files);
        }
        registrar.fireEvent(new SessionSavedEvent(this));
        return new CySession(new LinkedHashSet<>(networks.getNetworkViewSet()), copies);
    }

    /** Loads a saved session: its views come back and the apps get their files. */
    public void loadSession(CySession session) {
        // Only the two events fire; the session's views and networks are not put back into this
        // desktop, whereas Cytoscape replaces its networks with those of the loaded session.
        registrar.fireEvent(new SessionAboutToBeLoadedEvent(this));
        registrar.fireEvent(new SessionLoadedEvent(this, session));
    }

    /** Tells the apps the desktop shuts down. */
    public void shutdown() {
        // Only the event fires: the window stays open and the process keeps running, unlike
        // Cytoscape, which exits after this event.
        registrar.fireEvent(new CyShutdownEvent(this));
    }

    public Registrar getRegistrar() {
        return registrar;
    }

    public Tasks getTasks() {
        return tasks;
    }

    /** The menu actions apps registered, in order. */
    public synchronized List<CyAction> getActions() {
        return new ArrayList<>(actions);
    }

    /** The pages apps asked to show in the browser. */
    public synchronized List<String> getOpenedUrls() {
        return new ArrayList<>(openedUrls);
    }

    void serviceRegistered(Object service, Class<?> type) {
        if (type == CyAction.class) {
            synchronized (this) {
                actions.add((CyAction) service);
            }
            onEdt(this::rebuildMenus);
        } else if (type == CytoPanelComponent.class) {
            CytoPanelComponent c = (CytoPanelComponent) service;
            onEdt(() -> sidePanels.get(c.getCytoPanelName()).add(c));
        }
    }

    void serviceUnregistered(Object service, Class<?> type) {
        if (type == CyAction.class) {
            synchronized (this) {
                actions.remove(service);
            }
            onEdt(this::rebuildMenus);
        } else if (type == CytoPanelComponent.class) {
            CytoPanelComponent c = (CytoPanelComponent) service;
            onEdt(() -> sidePanels.get(c.getCytoPanelName()).remove(c));
        }
    }

    void viewAdded(CyNetworkView view) {
        setCurrentNetworkView(view);
        onEdt(() -> {
            addingTab = true;
            viewTabs.addTab(view.getModel().getRow(view.getModel()).get(CyNetwork.NAME, String.class), new ViewCanvas(this, view));
            viewTabs.setSelectedIndex(viewTabs.getTabCount() - 1);
            addingTab = false;
        });
    }

    void viewRemoved(CyNetworkView view) {
        onEdt(() -> {
            for (int i = viewTabs.getTabCount() - 1; i >= 0; i--)
                if (((ViewCanvas) viewTabs.getComponentAt(i)).view == view)
                    viewTabs.removeTabAt(i);
        });
    }

    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    /** Menus from the actions' preferred menus, such as "Apps.MyApp". */
    private void rebuildMenus() {
        if (frame == null)
            return;
        JMenuBar bar = new JMenuBar();
        Map<String, JMenu> menus = new HashMap<>();
        for (CyAction a : getActions()) {
            String path = a.getPreferredMenu() == null ? "Apps" : a.getPreferredMenu();
            JMenu parent = null;
            String sofar = "";
            for (String part : path.split("\\.")) {
                sofar += "." + part;
                JMenu m = menus.get(sofar);
                if (m == null) {
                    m = new JMenu(part);
                    menus.put(sofar, m);
                    if (parent == null)
                        bar.add(m);
                    else
                        parent.add(m);
                }
                parent = m;
            }
            parent.add(new JMenuItem(a));
        }
        frame.setJMenuBar(bar);
        frame.revalidate();
    }

    /** Shows the desktop window (on the event thread); closing it shuts the desktop down. */
    public void show() {
        onEdt(() -> {
            frame = new JFrame("Cytoscape stand-in desktop");
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    shutdown();
                }
            });
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sidePanels.get(CytoPanelName.WEST), viewTabs);
            frame.getContentPane().add(split, BorderLayout.CENTER);
            frame.getContentPane().add(sidePanels.get(CytoPanelName.SOUTH), BorderLayout.SOUTH);
            frame.setSize(1200, 850);
            split.setDividerLocation(380);
            rebuildMenus();
            frame.setVisible(true);
        });
    }

    /** Runs the desktop with the apps whose activator classes are the arguments, started in that order. */
    public static void main(String[] args) throws Exception {
        File config = new File(System.getProperty("cytoscape.standin.config", System.getProperty("user.home") + "/CytoscapeConfiguration"));
        Desktop desktop = new Desktop(config);
        if (!GraphicsEnvironment.isHeadless())
            desktop.show();
        for (String activator : args)
            desktop.startApp((BundleActivator) Class.forName(activator).getDeclaredConstructor().newInstance());
        desktop.appsFinishedStarting();
    }

    // ---- CySwingAppAdapter

    @Override
    public CyApplicationManager getCyApplicationManager() {
        return this;
    }

    @Override
    public CyLayoutAlgorithmManager getCyLayoutAlgorithmManager() {
        return layouts;
    }

    @Override
    public CyNetworkFactory getCyNetworkFactory() {
        return networks;
    }

    @Override
    public CyNetworkManager getCyNetworkManager() {
        return networks;
    }

    @Override
    public CyNetworkViewFactory getCyNetworkViewFactory() {
        return networks;
    }

    @Override
    public CyNetworkViewManager getCyNetworkViewManager() {
        return networks;
    }

    @Override
    public CyServiceRegistrar getCyServiceRegistrar() {
        return registrar;
    }

    @Override
    public TaskManager<?, ?> getTaskManager() {
        return tasks;
    }

    @Override
    public VisualMappingManager getVisualMappingManager() {
        return styles;
    }

    @Override
    public VisualMappingFunctionFactory getVisualMappingFunctionContinuousFactory() {
        return mappingFactories.get(Mapping.Kind.CONTINUOUS);
    }

    @Override
    public VisualMappingFunctionFactory getVisualMappingFunctionDiscreteFactory() {
        return mappingFactories.get(Mapping.Kind.DISCRETE);
    }

    @Override
    public VisualMappingFunctionFactory getVisualMappingFunctionPassthroughFactory() {
        return mappingFactories.get(Mapping.Kind.PASSTHROUGH);
    }

    @Override
    public VisualStyleFactory getVisualStyleFactory() {
        return styles;
    }

    @Override
    public CyProperty<Properties> getCoreProperties() {
        return this;
    }

    @Override
    public Properties getProperties() {
        return coreProperties;
    }

    @Override
    public CySwingApplication getCySwingApplication() {
        return this;
    }

    // ---- CySwingApplication

    @Override
    public JFrame getJFrame() {
        // Null until show has run on the event thread, and always null when headless, whereas
        // Cytoscape's main frame exists for its whole run.
        return frame;
    }

    @Override
    public CytoPanel getCytoPanel(CytoPanelName name) {
        return sidePanels.get(name);
    }

    // ---- CyApplicationManager

    @Override
    public synchronized CyNetwork getCurrentNetwork() {
        return currentNetwork;
    }

    @Override
    public void setCurrentNetworkView(CyNetworkView view) {
        synchronized (this) {
            currentNetwork = view == null ? null : view.getModel();
        }
        registrar.fireEvent(new SetCurrentNetworkViewEvent(this, view));
    }

    // ---- CyApplicationConfiguration

    @Override
    public File getAppConfigurationDirectoryLocation(Class<?> appClass) {
        File dir = new File(configDirectory, "app-data" + File.separator + appClass.getName());
        dir.mkdirs();
        return dir;
    }

    // ---- OpenBrowser

    @Override
    public boolean openURL(String url) {
        // Records and prints the address instead of opening a browser, and always reports success.
        synchronized (this) {
            openedUrls.add(url);
        }
        System.err.println("[browser] " + url);
        return true;
    }

    // ---- CyNetworkViewDesktopMgr

    @Override
    public Dimension getDesktopViewAreaSize() {
        // Before the tabs are laid out, this gives a fixed 800 by 800 rather than a measured size.
        return viewTabs.getWidth() > 0 ? viewTabs.getSize() : new Dimension(800, 800);
    }

    /** The views are tabs here, each shown whole, so the places asked for are not kept. */
    @Override
    public void setBounds(CyNetworkView view, Rectangle bounds) {
    }
}
