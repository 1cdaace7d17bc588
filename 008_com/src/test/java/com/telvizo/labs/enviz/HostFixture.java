/*
 * Starts a desktop host for ENViz UI tests and gives the tests ways to reach into it. The
 * constructor starts the WikiPathways app and then ENViz, signals that apps finished starting, and
 * drains the event queue. started supplies a fresh temporary configuration folder, whose
 * properties file can ask ENViz to start immediately. The other helpers walk Swing component trees
 * depth-first to find combo boxes, buttons, spinners and menu items, and act on them through
 * invokeAndWait, so each effect has finished when they return. generateAnnotations chains these
 * helpers into one annotation-generation run.
 */
package com.telvizo.labs.enviz;

import com.telvizo.labs.enviz.ui.EnvizControlPanel;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.cytoscape.application.swing.CyAction;
import org.cytoscape.application.swing.CytoPanelName;

import cytoscape.standin.Desktop;
import cytoscape.standin.SidePanel;
import wikipathways.standin.WikiPathwaysApp;

/** Starts ENViz in the stand-in desktop, as the desktop does at launch, on a configuration folder. */
public final class HostFixture {
    public final File config;
    public final Desktop desktop;

    public HostFixture(File config) throws Exception {
        this.config = config;
        desktop = new Desktop(config);
        desktop.startApp(new WikiPathwaysApp());
        desktop.startApp(new ENViz());
        desktop.appsFinishedStarting();
        // Drains the events that startup queued, so callers see the panel and actions as startup
        // left them.
        flushEdt();
    }

    public static HostFixture started(boolean immediately) throws Exception {
        File config = Files.createTempDirectory("enviz-config").toFile();
        if (immediately)
            Files.writeString(new File(config, "cytoscape3.props").toPath(), "ENViz.ImmediatelyStartENViz=true\n");
        return new HostFixture(config);
    }

    public static void flushEdt() throws Exception {
        // An empty task run with invokeAndWait returns only after every event queued earlier has
        // run. As with any invokeAndWait, calling it on the event thread itself throws an Error.
        SwingUtilities.invokeAndWait(() -> { });
    }

    public CyAction action(String title) {
        // Returns the first action whose name matches, in the desktop's order, or null when none
        // does.
        for (CyAction a : desktop.getActions())
            if (a.getName().equals(title))
                return a;
        return null;
    }

    public List<String> actionTitles() {
        List<String> titles = new ArrayList<>();
        for (CyAction a : desktop.getActions())
            titles.add(a.getPreferredMenu() + ">" + a.getName());
        return titles;
    }

    /** The ENViz control panel in the west side panel, or null. */
    public EnvizControlPanel panel() throws Exception {
        flushEdt();
        SidePanel west = (SidePanel) desktop.getCytoPanel(CytoPanelName.WEST);
        // A negative index means no tab is registered under this identifier.
        int i = west.indexOfComponent("com.telvizo.labs.ENViz");
        return i < 0 ? null : (EnvizControlPanel) west.getComponentAt(i);
    }

    /** The first component of the type in c's tree (c first, then its children in order) that passes the test. */
    static <T extends Component> T find(Component c, Class<T> type, java.util.function.Predicate<? super T> test) {
        // Searches in preorder and runs the test only on components of the requested type. A
        // parent that passes wins over its children, and a tree with no match yields null.
        if (type.isInstance(c) && test.test(type.cast(c)))
            return type.cast(c);
        if (c instanceof java.awt.Container)
            for (Component child : ((java.awt.Container) c).getComponents()) {
                T found = find(child, type, test);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first combo box in the component offering the given item. */
    public static JComboBox<?> comboWith(Component c, Object item) {
        return find(c, JComboBox.class, box -> {
            for (int i = 0; i < box.getItemCount(); i++)
                if (item.equals(box.getItemAt(i)))
                    return true;
            return false;
        });
    }

    /** Presses the first button with the given text, on the event thread. */
    public static void press(Component c, String text) throws Exception {
        javax.swing.AbstractButton b = button(c, text);
        // A missing or disabled button stops the test here instead of letting the click quietly do
        // nothing.
        if (b == null || !b.isEnabled())
            throw new AssertionError("no enabled button '" + text + "'");
        SwingUtilities.invokeAndWait(b::doClick);
    }

    static javax.swing.AbstractButton button(Component c, String text) {
        return find(c, javax.swing.AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** The first spinner showing the given value. */
    public static javax.swing.JSpinner spinnerAt(Component c, Object value) {
        return find(c, javax.swing.JSpinner.class, s -> value.equals(s.getValue()));
    }

    /**
     * Shows the desktop and makes the annotations of the study's primary data with the generate
     * menu's item, for Homo sapiens.
     */
    public File generateAnnotations(SampleData data, String item) throws Exception {
        desktop.show();
        JComboBox<?> organisms = comboWith(panel(), "Homo sapiens");
        // The combo box is located because it offers Homo sapiens, and that item is then selected
        // on the event thread.
        SwingUtilities.invokeAndWait(() -> organisms.setSelectedItem("Homo sapiens"));
        File annotations = new File(data.dir, "generated-annotations.tab");
        // The study's primary data goes into the enrichment input path singleton, and the output
        // file into the data input path singleton.
        com.telvizo.labs.enviz.ui.model.EnrichmentInputPath.INSTANCE.setPath(data.primary.getPath());
        com.telvizo.labs.enviz.ui.model.DataInputPath.INSTANCE.setPath(annotations.getPath());
        EnvizControlPanel panel = panel();
        // Polls up to 50 times at 100 ms, about 5 seconds, for the panel to appear on screen. If
        // it never does, the run continues anyway.
        for (int i = 0; i < 50 && !panel.isShowing(); i++)
            Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> panel.getLegendPanel().generateAnnotations());
        javax.swing.JMenuItem found = null;
        // Scans every open window and keeps the first menu item that has this text.
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (found == null)
                found = menuItem(w, item);
        if (found == null)
            throw new AssertionError("the generate menu has no '" + item + "'");
        javax.swing.JMenuItem click = found;
        SwingUtilities.invokeAndWait(click::doClick);
        // The returned file is where the data input path points, and the caller reads it.
        return annotations;
    }

    static javax.swing.JMenuItem menuItem(Component c, String text) {
        return find(c, javax.swing.JMenuItem.class, m -> text.equals(m.getText()));
    }
}
