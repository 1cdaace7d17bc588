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

    static final String OBO = "format-version: 1.2\n\n"
            + "[Term]\nid: GO:0000010\nname: cell process\nnamespace: biological_process\n\n"
            + "[Term]\nid: GO:0000001\nname: growth\nnamespace: biological_process\nis_a: GO:0000010 ! cell process\n\n"
            + "[Term]\nid: GO:0000002\nname: death\nnamespace: biological_process\nis_a: GO:0000010 ! cell process\n\n"
            + "[Term]\nid: GO:0000003\nname: transport\nnamespace: biological_process\n";

    @After
    public void closeDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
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
        File go = new File(host.config, "app-data/" + ENViz.class.getName() + "/data/go/gene_ontology_edit.obo");
        go.getParentFile().mkdirs();
        Files.writeString(go.toPath(), OBO);
        javax.swing.JSpinner cutoff = HostFixture.spinnerAt(host.panel(), ENVizConfig.INSTANCE.baseRangeValue);
        SwingUtilities.invokeAndWait(() -> cutoff.setValue(1.0));
        HostFixture.press(host.panel(), "Visualize");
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
        assertEquals(Boolean.TRUE, summary.getRow(node(summary, "GO:0000001")).get(CyNetwork.SELECTED, Boolean.class));
    }

    @Test
    public void pivotMenuOfAGoNetworkOpensItsGoNetwork() throws Exception {
        HostFixture host = visualizeGo();
        CyNetwork enrich = network(host, "results GO enrichments");
        CyNetworkView view = view(host, enrich);
        int views = host.desktop.getCyNetworkViewManager().getNetworkViewSet().size();
        org.cytoscape.view.model.View<org.cytoscape.model.CyNode> pivot = view.getNodeView(node(enrich, "M1"));
        int ran = 0;
        for (org.cytoscape.task.NodeViewTaskFactory f : host.desktop.getRegistrar().getServices(org.cytoscape.task.NodeViewTaskFactory.class))
            if (f.isReady(pivot, view)) {
                host.desktop.getTasks().execute(f.createTaskIterator(pivot, view));
                ran++;
            }
        HostFixture.flushEdt();
        assertTrue("a node menu entry is offered for the pivot", ran > 0);
        assertTrue("it opens a new view", host.desktop.getCyNetworkViewManager().getNetworkViewSet().size() > views);

        // Both equation functions compute the coloring of their networks from the archive's ranges.
        String archive = com.telvizo.labs.enviz.ui.model.ReportOutputPath.INSTANCE.getPath();
        CyNetwork summary = network(host, "results GO Hierarchy");
        org.cytoscape.model.CyRow row = summary.getRow(node(summary, "GO:0000001"));
        assertEquals(normalized(row.get("CumEnrichmentValue", Double.class),
                com.telvizo.labs.enviz.visualization.VisualizationStyles.defaultInstance.getEnrichmentRange(archive)),
                row.get("NormalizedCumEnrichmentValue", Double.class), 1e-9);
        assertTrue("a range is known for the archive", row.get("NormalizedCumEnrichmentValue", Double.class) >= 0);
        int checked = 0;
        for (CyNetwork n : host.desktop.getCyNetworkManager().getNetworkSet())
            for (org.cytoscape.model.CyNode v : n.getNodeList()) {
                org.cytoscape.model.CyRow r = n.getRow(v);
                if (r.getRaw("NormalizedEnrichmentValue") instanceof org.cytoscape.equations.Equation) {
                    assertEquals(normalized(r.get("EnrichmentValue", Double.class),
                            com.telvizo.labs.enviz.visualization.VisualizationStyles.defaultInstance.getNormalizedRange(archive)),
                            r.get("NormalizedEnrichmentValue", Double.class), 1e-9);
                    assertTrue(r.get("NormalizedEnrichmentValue", Double.class) >= 0);
                    checked++;
                }
            }
        assertTrue("the pivot network's nodes carry the enrichment equation", checked > 0);
    }

    @Test
    public void slidersSetTheColoringRangesOfTheCurrentArchive() throws Exception {
        HostFixture host = visualizeGo();
        String archive = com.telvizo.labs.enviz.ui.model.ReportOutputPath.INSTANCE.getPath();
        com.telvizo.labs.enviz.visualization.VisualizationStyles styles = com.telvizo.labs.enviz.visualization.VisualizationStyles.defaultInstance;
        java.util.List<com.telvizo.labs.enviz.ui.sliders.RangeSlider> sliders = new java.util.ArrayList<>();
        collect(host.panel(), sliders);
        assertEquals(2, sliders.size());
        java.util.Set<Double> lows = new java.util.HashSet<>();
        double value = 1.25;
        for (com.telvizo.labs.enviz.ui.sliders.RangeSlider slider : sliders) {
            com.telvizo.labs.enviz.ui.sliders.ColorAnchor low = (com.telvizo.labs.enviz.ui.sliders.ColorAnchor) slider.getModel().getMarkers().get(0);
            low.setPosition(value);
            low.fireChanged();
            value += 1;
        }
        lows.add(styles.getNormalizedRange(archive).getX());
        lows.add(styles.getEnrichmentRange(archive).getX());
        assertEquals(new java.util.HashSet<>(java.util.List.of(1.25, 2.25)), lows);
    }

    private static void collect(java.awt.Component c, java.util.List<com.telvizo.labs.enviz.ui.sliders.RangeSlider> out) {
        if (c instanceof com.telvizo.labs.enviz.ui.sliders.RangeSlider)
            out.add((com.telvizo.labs.enviz.ui.sliders.RangeSlider) c);
        if (c instanceof java.awt.Container)
            for (java.awt.Component child : ((java.awt.Container) c).getComponents())
                collect(child, out);
    }

    private static double normalized(double value, com.telvizo.labs.enviz.data.Range range) {
        return range == null ? -1 : Math.min(Math.max((value - range.getX()) / (range.getY() - range.getX()), 0), 1);
    }
}
