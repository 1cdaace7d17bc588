/*
 * Exercises GO enrichment visualization in a host. visualizeGo analyses a SampleData study whose
 * three annotations are GO ids, places a small OBO hierarchy in the host's app-data directory,
 * sets the cutoff spinner to 1.0 and presses Visualize. The tests look up networks and nodes by
 * name. They check the enrichment and hierarchy networks, their styles and cross-network
 * selection, and the pivot's node menu. They also check the normalization equations against stored
 * ranges, slider drags and typed thumbs, and per-network slider ranges when tabs are clicked. The
 * helpers find thumbs by cursor shape and send synthetic mouse events on the event thread.
 */
package com.telvizo.labs.enviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.view.model.CyNetworkView;
import org.junit.After;
import org.junit.Test;

/** GO enrichments drawn as networks, from a study annotated with GO ids. */
public class GoTest {

    /**
     * Four terms in one namespace: GO:0000001 and GO:0000002 are children of GO:0000010, and
     * GO:0000003 stands alone; GoAnnotationsTest reuses this text.
     */
    static final String OBO = "format-version: 1.2\n\n"
            + "[Term]\nid: GO:0000010\nname: cell process\nnamespace: biological_process\n\n"
            + "[Term]\nid: GO:0000001\nname: growth\nnamespace: biological_process\nis_a: GO:0000010 ! cell process\n\n"
            + "[Term]\nid: GO:0000002\nname: death\nnamespace: biological_process\nis_a: GO:0000010 ! cell process\n\n"
            + "[Term]\nid: GO:0000003\nname: transport\nnamespace: biological_process\n";

    @After
    public void closeDialogs() throws Exception {
        // Disposing on the event thread and waiting keeps dialogs and shown desktops from one test
        // out of the next.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
        // A shown desktop shuts down when its window closes; that ends before the next test starts.
        HostFixture.flushEdt();
    }

    /** The study of SampleData with its annotations named by GO ids, and the GO hierarchy in place. */
    static HostFixture visualizeGo() throws Exception {
        SampleData data = new SampleData();
        double[][] memberships = new double[12][];
        for (int g = 0; g < 12; g++)
            memberships[g] = new double[] {g < 4 ? 1 : 0, g >= 8 ? 1 : 0, g % 3 == 1 ? 1 : 0};
        data.write("annotations.tab", SampleData.table("Gene", new String[] {"GO:0000001", "GO:0000002", "GO:0000003"},
                SampleData.genes(), memberships));
        HostFixture host = AnalysisTest.analyze(data);
        // The OBO file goes under the app-data folder named after the ENViz class, where
        // GoAnnotationsTest also puts its gene data.
        File go = new File(host.config, "app-data/" + ENViz.class.getName() + "/data/go/gene_ontology_edit.obo");
        go.getParentFile().mkdirs();
        Files.writeString(go.toPath(), OBO);
        // The spinner is located through HostFixture.spinnerAt with the configured baseRangeValue
        // and set to 1.0 on the event thread.
        javax.swing.JSpinner cutoff = HostFixture.spinnerAt(host.panel(), ENVizConfig.INSTANCE.baseRangeValue);
        SwingUtilities.invokeAndWait(() -> cutoff.setValue(1.0));
        HostFixture.press(host.panel(), "Visualize");
        // Flushing lets whatever Visualize posted to the event thread run before the networks are
        // inspected.
        HostFixture.flushEdt();
        return host;
    }

    static CyNetwork network(HostFixture host, String name) {
        for (CyNetwork n : host.desktop.getCyNetworkManager().getNetworkSet())
            if (n.getRow(n).get(CyNetwork.NAME, String.class).equals(name))
                return n;
        return null;
    }

    static org.cytoscape.model.CyNode node(CyNetwork net, String name) {
        for (org.cytoscape.model.CyNode n : net.getNodeList())
            if (name.equals(net.getRow(n).get(CyNetwork.NAME, String.class)))
                return n;
        return null;
    }

    static CyNetworkView view(HostFixture host, CyNetwork net) {
        // Takes the first view of the network; at least one must exist, or next() throws.
        return host.desktop.getCyNetworkViewManager().getNetworkViews(net).iterator().next();
    }

    @Test
    public void goEnrichmentsBecomeAnEnrichmentAndAHierarchyNetwork() throws Exception {
        HostFixture host = visualizeGo();
        CyNetwork enrich = network(host, "results GO enrichments"), summary = network(host, "results GO Hierarchy");
        assertNotNull(enrich);
        assertNotNull(summary);
        assertNotNull("pivot M1 linked", node(enrich, "M1"));
        assertNotNull("the parent of the enriched terms is in the hierarchy", node(summary, "GO:0000010"));
        assertEquals("ENVizGOEnrichment", host.desktop.getVisualMappingManager().getVisualStyle(view(host, enrich)).getTitle());
        assertEquals("ENVizGOSummary", host.desktop.getVisualMappingManager().getVisualStyle(view(host, summary)).getTitle());

        // Selecting a GO term in one network selects it in the other.
        enrich.getRow(node(enrich, "GO:0000001")).set(CyNetwork.SELECTED, true);
        // Checked with no flush, so the selection must reach the hierarchy network at once.
        assertEquals(Boolean.TRUE, summary.getRow(node(summary, "GO:0000001")).get(CyNetwork.SELECTED, Boolean.class));
    }

    /** Runs the node menu entries offered for the pivot M1 of the GO enrichment network; returns how many. */
    static int openPivot(HostFixture host) throws Exception {
        CyNetwork enrich = network(host, "results GO enrichments");
        CyNetworkView view = view(host, enrich);
        org.cytoscape.view.model.View<org.cytoscape.model.CyNode> pivot = view.getNodeView(node(enrich, "M1"));
        int ran = 0;
        // Every registered node view task factory that is ready for the pivot's view is run; the
        // count tells whether any menu entry applies.
        for (org.cytoscape.task.NodeViewTaskFactory f : host.desktop.getRegistrar().getServices(org.cytoscape.task.NodeViewTaskFactory.class))
            if (f.isReady(pivot, view)) {
                host.desktop.getTasks().execute(f.createTaskIterator(pivot, view));
                ran++;
            }
        // The executed tasks may post work to the event thread; flushing lets a new view appear
        // before the caller counts views.
        HostFixture.flushEdt();
        return ran;
    }

    @Test
    public void pivotMenuOfAGoNetworkOpensItsGoNetwork() throws Exception {
        HostFixture host = visualizeGo();
        // Views are counted first, so the assertion below sees any view the menu entry added.
        int views = host.desktop.getCyNetworkViewManager().getNetworkViewSet().size();
        assertTrue("a node menu entry is offered for the pivot", openPivot(host) > 0);
        assertTrue("it opens a new view", host.desktop.getCyNetworkViewManager().getNetworkViewSet().size() > views);

        // Both equation functions compute the coloring of their networks from the archive's ranges.
        String archive = com.telvizo.labs.enviz.ui.model.ReportOutputPath.INSTANCE.getPath();
        CyNetwork summary = network(host, "results GO Hierarchy");
        org.cytoscape.model.CyRow row = summary.getRow(node(summary, "GO:0000001"));
        // The equation's stored value must match the clamped linear position of the raw value in
        // the archive's cumulative range.
        assertEquals(normalized(row.get("CumEnrichmentValue", Double.class),
                com.telvizo.labs.enviz.visualization.VisualizationStyles.defaultInstance.getCumulativeRangeByPath(archive)),
                row.get("NormalizedCumEnrichmentValue", Double.class), 1e-9);
        // The previous check equals the helper, so a non-negative value rules out the helper's -1
        // for a missing range.
        assertTrue("a range is known for the archive", row.get("NormalizedCumEnrichmentValue", Double.class) >= 0);
        int checked = 0;
        for (CyNetwork n : host.desktop.getCyNetworkManager().getNetworkSet())
            for (org.cytoscape.model.CyNode v : n.getNodeList()) {
                org.cytoscape.model.CyRow r = n.getRow(v);
                // Only rows whose raw cell holds an Equation are checked; plain stored values are
                // skipped.
                if (r.getRaw("NormalizedEnrichmentValue") instanceof org.cytoscape.equations.Equation) {
                    assertEquals(normalized(r.get("EnrichmentValue", Double.class),
                            com.telvizo.labs.enviz.visualization.VisualizationStyles.defaultInstance.getEnrichmentRangeByPath(archive)),
                            r.get("NormalizedEnrichmentValue", Double.class), 1e-9);
                    assertTrue(r.get("NormalizedEnrichmentValue", Double.class) >= 0);
                    checked++;
                }
            }
        // At least one row must carry the equation, so the loop cannot pass without checking
        // anything.
        assertTrue("the pivot network's nodes carry the enrichment equation", checked > 0);
    }

    /** With both thumbs of a slider on one value, a node at that value is colored as the low end. */
    @Test
    public void aRangeWhoseEndsMeetStillNormalizesTheValueAtIt() throws Exception {
        HostFixture host = visualizeGo();
        openPivot(host);
        String archive = com.telvizo.labs.enviz.ui.model.ReportOutputPath.INSTANCE.getPath();
        com.telvizo.labs.enviz.visualization.VisualizationStyles styles = com.telvizo.labs.enviz.visualization.VisualizationStyles.defaultInstance;
        // GO Network for M1 is the network that the pivot's menu entry opened.
        CyNetwork summary = network(host, "results GO Hierarchy"), pivotNet = network(host, "GO Network for M1");
        org.cytoscape.model.CyRow cum = summary.getRow(node(summary, "GO:0000001")), enrich = pivotNet.getRow(node(pivotNet, "GO:0000001"));
        double c = cum.get("CumEnrichmentValue", Double.class), e = enrich.get("EnrichmentValue", Double.class);
        // Both ranges collapse onto the node's own value, so their low and high ends are equal.
        // The equations must pick up the stored change with no flush and give 0.
        styles.storeCumulativeRange(archive, new com.telvizo.labs.enviz.data.Range(c, c));
        styles.storeEnrichmentRange(archive, new com.telvizo.labs.enviz.data.Range(e, e));
        assertEquals(0.0, cum.get("NormalizedCumEnrichmentValue", Double.class), 0);
        assertEquals(0.0, enrich.get("NormalizedEnrichmentValue", Double.class), 0);
    }

    @Test
    public void sliderThumbsDraggedWithTheMouseSetTheColoringOfTheCurrentArchive() throws Exception {
        HostFixture host = visualizeGo();
        openPivot(host);
        // The desktop is shown and the Visualization section opened so the sliders are laid out
        // with a real size.
        host.desktop.show();
        HostFixture.press(host.panel(), "\u25B8 Visualization");
        String archive = com.telvizo.labs.enviz.ui.model.ReportOutputPath.INSTANCE.getPath();
        com.telvizo.labs.enviz.visualization.VisualizationStyles styles = com.telvizo.labs.enviz.visualization.VisualizationStyles.defaultInstance;
        java.util.List<com.telvizo.labs.enviz.ui.sliders.RangeSlider> sliders = new java.util.ArrayList<>();
        collect(host.panel(), sliders);
        // In component order the first slider is the enrichment one and the second the cumulative
        // one.
        assertEquals(2, sliders.size());
        // Up to 50 flushes wait for both sliders to be showing with a width, since layout happens
        // on the event thread.
        for (int i = 0; i < 50 && !(sliders.get(0).isShowing() && sliders.get(1).isShowing() && sliders.get(1).getWidth() > 0); i++)
            HostFixture.flushEdt();
        assertTrue("the GO networks show both coloring sliders", sliders.get(0).isShowing() && sliders.get(1).isShowing());

        // The enrichment slider colors the pivot's GO network, the cumulative one the GO hierarchy.
        CyNetwork pivotNet = network(host, "GO Network for M1"), summary = network(host, "results GO Hierarchy");
        org.cytoscape.view.model.View<org.cytoscape.model.CyNode> pivotNode = view(host, pivotNet).getNodeView(node(pivotNet, "GO:0000001"));
        org.cytoscape.view.model.View<org.cytoscape.model.CyNode> summaryNode = view(host, summary).getNodeView(node(summary, "GO:0000001"));
        // The fills are recorded before the drags so that a changed color can be detected.
        Object pivotFill = pivotNode.getVisualProperty(org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_FILL_COLOR);
        Object summaryFill = summaryNode.getVisualProperty(org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_FILL_COLOR);
        double enrichLow = styles.getEnrichmentRangeByPath(archive).getX(), cumLow = styles.getCumulativeRangeByPath(archive).getX();
        for (com.telvizo.labs.enviz.ui.sliders.RangeSlider slider : sliders)
            dragLowThumb(slider, 30);
        HostFixture.flushEdt();
        assertTrue(styles.getEnrichmentRangeByPath(archive).getX() > enrichLow);
        assertTrue(styles.getCumulativeRangeByPath(archive).getX() > cumLow);
        assertTrue(!pivotFill.equals(pivotNode.getVisualProperty(org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_FILL_COLOR)));
        assertTrue(!summaryFill.equals(summaryNode.getVisualProperty(org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_FILL_COLOR)));

        // A whole number typed into the low thumb's edit box (opened by a double-click) is applied on Enter.
        com.telvizo.labs.enviz.ui.sliders.RangeSlider cum = sliders.get(1);
        // The ceiling of the slider's data minimum, a whole number at or above it; for example, a
        // minimum of 1.3 gives 2.
        int typed = (int) Math.ceil(cum.getModel().getSource().getRange().getMin());
        SwingUtilities.invokeAndWait(() -> {
            java.awt.Point at = lowThumb(cum);
            // A click count of 2 makes this a double-click on the low thumb, which opens its edit
            // box.
            cum.dispatchEvent(new java.awt.event.MouseEvent(cum, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, at.x, at.y, 2, false, java.awt.event.MouseEvent.BUTTON1));
            for (Window w : Window.getWindows()) {
                // Each showing window that contains a formatted text field gets the number typed
                // into that field and Enter sent through postActionEvent.
                javax.swing.JFormattedTextField box = w.isShowing() ? HostFixture.find(w, javax.swing.JFormattedTextField.class, f -> true) : null;
                if (box != null) {
                    box.setText(String.valueOf(typed));
                    box.postActionEvent();
                }
            }
        });
        HostFixture.flushEdt();
        // The first marker is the low thumb; its position and the stored range's low end must both
        // equal the typed number.
        assertEquals(typed, ((com.telvizo.labs.enviz.ui.sliders.ColorAnchor) cum.getModel().getMarkers().get(0)).getPosition(), 0);
        assertEquals("the archive's range follows the typed thumb", typed, styles.getCumulativeRangeByPath(archive).getX(), 0);
    }

    @Test
    public void clickingANetworksTabMakesItCurrentAndItsSlidersColorOnlyIt() throws Exception {
        HostFixture host = visualizeGo();
        // Saved now, because analysing the second study changes the report path.
        String goArchive = com.telvizo.labs.enviz.ui.model.ReportOutputPath.INSTANCE.getPath();
        // A second study with generic annotations, analysed and visualised in the same desktop.
        SampleData data = new SampleData();
        com.telvizo.labs.enviz.ui.model.EnrichmentInputPath.INSTANCE.setPath(data.primary.getPath());
        com.telvizo.labs.enviz.ui.model.SampleInputPath.INSTANCE.setPath(data.pivots.getPath());
        com.telvizo.labs.enviz.ui.model.DataInputPath.INSTANCE.setPath(data.annotations.getPath());
        com.telvizo.labs.enviz.ui.model.LogOutputPath.INSTANCE.setPath(data.results.getPath());
        // The organism chosen by visualizeGo stays selected, so only the new paths change for this
        // analysis.
        HostFixture.press(host.panel(), "Analyze");
        HostFixture.press(host.panel(), "Visualize");
        host.desktop.show();
        HostFixture.press(host.panel(), "\u25B8 Visualization");
        java.util.List<com.telvizo.labs.enviz.ui.sliders.RangeSlider> sliders = new java.util.ArrayList<>();
        collect(host.panel(), sliders);
        com.telvizo.labs.enviz.ui.sliders.RangeSlider cum = sliders.get(1);
        // The tabbed pane that holds the network views is found as the one with a tab named after
        // the GO hierarchy.
        javax.swing.JTabbedPane tabs = HostFixture.find(host.desktop.getJFrame(), javax.swing.JTabbedPane.class, t -> t.indexOfTab("results GO Hierarchy") >= 0);
        CyNetwork generic = network(host, "results enrichments (Homo sapiens)"), summary = network(host, "results GO Hierarchy");
        com.telvizo.labs.enviz.visualization.VisualizationStyles styles = com.telvizo.labs.enviz.visualization.VisualizationStyles.defaultInstance;
        com.telvizo.labs.enviz.data.Range goRange = styles.getCumulativeRangeByPath(goArchive);
        // Fills before the drag, to show which network's colors change.
        java.util.List<Object> summaryFills = fills(host, summary), genericFills = fills(host, generic);

        // Its tab picked, the generic network is current; a drag of its cumulative slider colors it alone.
        clickTab(host, tabs, generic, cum, data.results.getPath());
        double genericLow = styles.getCumulativeRangeByPath(data.results.getPath()).getX();
        dragLowThumb(cum, 20);
        HostFixture.flushEdt();
        assertTrue(styles.getCumulativeRangeByPath(data.results.getPath()).getX() > genericLow);
        assertTrue(!genericFills.equals(fills(host, generic)));
        // The GO archive's cumulative range and the hierarchy's fills stay unchanged, because the
        // drag applies only to the current network's archive.
        assertEquals(goRange.getX(), styles.getCumulativeRangeByPath(goArchive).getX(), 1e-9);
        assertEquals(summaryFills, fills(host, summary));

        // The GO hierarchy's tab brings back its own range and thumbs.
        clickTab(host, tabs, summary, cum, goArchive);
    }

    /** Clicks the network's tab; it becomes current and the cumulative slider shows its data range and stored thumbs. */
    private static void clickTab(HostFixture host, javax.swing.JTabbedPane tabs, CyNetwork net,
            com.telvizo.labs.enviz.ui.sliders.RangeSlider cum, String archive) throws Exception {
        // Waits up to 50 flushes for the slider and the tabs to be showing with a size, so tab
        // bounds and thumb positions are real.
        for (int i = 0; i < 50 && !(cum.isShowing() && cum.getWidth() > 0 && tabs.isShowing()); i++)
            HostFixture.flushEdt();
        SwingUtilities.invokeAndWait(() -> {
            java.awt.Rectangle r = tabs.getBoundsAt(tabs.indexOfTab(net.getRow(net).get(CyNetwork.NAME, String.class)));
            // A press and a release at the tab's centre, dispatched directly, select the tab as a
            // user's click would.
            for (int id : new int[] {java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED})
                tabs.dispatchEvent(new java.awt.event.MouseEvent(tabs, id, 0, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, r.x + r.width / 2, r.y + r.height / 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
        });
        // Checked right after the dispatch, with no flush, so the current network must change
        // during the click itself.
        assertEquals(net, host.desktop.getCurrentNetwork());
        com.telvizo.labs.enviz.data.Range stored = com.telvizo.labs.enviz.visualization.VisualizationStyles.defaultInstance.getCumulativeRangeByPath(archive);
        com.telvizo.labs.enviz.data.Range data = com.telvizo.labs.enviz.data.DataManager.INSTANCE.getData(net).getData().getPathwayDetails().getUpperRange();
        java.util.List<?> thumbs = cum.getModel().getMarkers();
        assertEquals(stored.getX(), ((com.telvizo.labs.enviz.ui.sliders.ColorAnchor) thumbs.get(0)).getPosition(), 1e-9);
        assertEquals(stored.getY(), ((com.telvizo.labs.enviz.ui.sliders.ColorAnchor) thumbs.get(1)).getPosition(), 1e-9);
        // The slider spans the union of the network's data range and the stored thumbs: data 1 to
        // 4 with thumbs at 0.5 and 3 gives 0.5 to 4.
        assertEquals(Math.min(data.getX(), stored.getX()), cum.getModel().getSource().getRange().getMin(), 1e-9);
        assertEquals(Math.max(data.getY(), stored.getY()), cum.getModel().getSource().getRange().getMax(), 1e-9);
    }

    private static java.util.List<Object> fills(HostFixture host, CyNetwork net) {
        java.util.List<Object> fills = new java.util.ArrayList<>();
        for (org.cytoscape.model.CyNode n : net.getNodeList())
            fills.add(view(host, net).getNodeView(n).getVisualProperty(org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_FILL_COLOR));
        return fills;
    }

    /**
     * Drags the leftmost thumb of the slider dx pixels to the right with the mouse; the thumb is
     * the first place, scanning rows from the top left, where the cursor turns to a hand.
     */
    private static void dragLowThumb(com.telvizo.labs.enviz.ui.sliders.RangeSlider slider, int dx) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            java.awt.Point at = lowThumb(slider);
            int button = java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
            // The drag carries the button-down mask and the release carries none, as a real
            // mouse-up does.
            slider.dispatchEvent(new java.awt.event.MouseEvent(slider, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, button, at.x, at.y, 1, false, java.awt.event.MouseEvent.BUTTON1));
            slider.dispatchEvent(new java.awt.event.MouseEvent(slider, java.awt.event.MouseEvent.MOUSE_DRAGGED, 0, button, at.x + dx, at.y, 1, false));
            slider.dispatchEvent(new java.awt.event.MouseEvent(slider, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, at.x + dx, at.y, 1, false, java.awt.event.MouseEvent.BUTTON1));
        });
    }

    /** Where, scanning rows from the top left, the mouse over the slider first turns to a hand: its leftmost thumb. */
    private static java.awt.Point lowThumb(com.telvizo.labs.enviz.ui.sliders.RangeSlider slider) {
        java.awt.Point at = null;
        for (int y = 0; y < slider.getHeight() && at == null; y++)
            for (int x = 0; x < slider.getWidth() && at == null; x++) {
                // Each pixel gets a synthetic move so the slider updates its cursor; a large
                // slider costs width times height events.
                slider.dispatchEvent(new java.awt.event.MouseEvent(slider, java.awt.event.MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
                if (slider.getCursor().getType() == java.awt.Cursor.HAND_CURSOR)
                    at = new java.awt.Point(x, y);
            }
        // Fails the test if no pixel turned the cursor into a hand, for example on a slider of
        // zero size.
        assertNotNull("a thumb within the mouse's reach", at);
        return at;
    }

    static void collect(java.awt.Component c, java.util.List<com.telvizo.labs.enviz.ui.sliders.RangeSlider> out) {
        // Depth-first in component order, so the list follows the order of the container tree.
        if (c instanceof com.telvizo.labs.enviz.ui.sliders.RangeSlider)
            out.add((com.telvizo.labs.enviz.ui.sliders.RangeSlider) c);
        if (c instanceof java.awt.Container)
            for (java.awt.Component child : ((java.awt.Container) c).getComponents())
                collect(child, out);
    }

    private static double normalized(double value, com.telvizo.labs.enviz.data.Range range) {
        // Gives -1 when there is no range and clamps to 0..1 otherwise: in range 1 to 5, value 3
        // gives 0.5 and value 7 gives 1.
        return range == null ? -1 : Math.min(Math.max((value - range.getX()) / (range.getY() - range.getX()), 0), 1);
    }
}
