/*
 * Runs a sample analysis, visualizes its results archive as a Cytoscape network, and opens one
 * edge's Stats dialog through the registered StatsTaskFactory to read its HTML. A second test
 * writes an archive with an unknown header and expects an error dialog. Both tests find dialogs by
 * scanning Window.getWindows(), so every window is disposed after each test.
 */
package com.telvizo.labs.enviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.SwingUtilities;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.task.EdgeViewTaskFactory;
import org.cytoscape.view.model.CyNetworkView;
import org.junit.After;
import org.junit.Test;

/** Visualize the archive of a generic-annotation analysis, and the Stats of one of its edges. */
public class VisualizeTest {

    @After
    public void closeDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    @Test
    public void genericResultsBecomeANetworkWithStatsOnItsEdges() throws Exception {
        SampleData data = new SampleData();
        HostFixture host = AnalysisTest.analyze(data);
        javax.swing.JSpinner cutoff = HostFixture.spinnerAt(host.panel(), ENVizConfig.INSTANCE.baseRangeValue);
        // Sets the cutoff spinner to 1.0 on the event thread before Visualize reads it.
        SwingUtilities.invokeAndWait(() -> cutoff.setValue(1.0));
        HostFixture.press(host.panel(), "Visualize");
        HostFixture.flushEdt();
        // Takes the first view in the manager's set, so the test expects this run to make the only
        // network view.
        CyNetworkView view = host.desktop.getCyNetworkViewManager().getNetworkViewSet().iterator().next();
        CyNetwork net = view.getModel();
        assertEquals("results enrichments (Homo sapiens)", net.getRow(net).get(CyNetwork.NAME, String.class));
        assertTrue(net.getEdgeCount() > 0);
        Double a1 = net.getRow(GoTest.node(net, "A1")).get("NormalizedCumEnrichmentValue", Double.class);
        assertTrue("the cumulative slider's range colors the annotations", a1 != null && a1 >= 0);
        CyEdge edge = net.getEdgeList().get(0);
        EdgeViewTaskFactory stats = null;
        for (EdgeViewTaskFactory f : host.desktop.getRegistrar().getServices(EdgeViewTaskFactory.class))
            if (f instanceof com.telvizo.labs.enviz.ui.tasks.StatsTaskFactory)
                stats = f;
        assertTrue(stats.isReady(view.getEdgeView(edge), view));
        host.desktop.getTasks().execute(stats.createTaskIterator(view.getEdgeView(edge), view));
        HostFixture.flushEdt();
        String html = null;
        for (Window w : Window.getWindows())
            if (w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w).getTitle().startsWith("Stats for") && w.isShowing())
                html = ((javax.swing.JLabel) ((javax.swing.JDialog) w).getContentPane().getComponent(0)).getText();
        assertNotNull("the Stats dialog shows", html);
        // N is all 12 primary genes and B, the genes in the edge's annotation, is 4; b counts only
        // those above the cutoff, so it lies in 1 to 4.
        assertTrue(html, html.contains("N (total primary genes)</td><td>12<"));
        // String.matches must match the whole text and . skips line breaks, so these checks expect
        // the HTML on one line.
        assertTrue(html, html.matches(".*B \\(Genes in '[^']*'\\)</td><td>4<.*"));
        assertTrue(html, html.matches(".*b \\(Genes above cutoff in '[^']*'\\)</td><td>[1-4]<.*"));
    }

    @Test
    public void anArchiveWithAnUnknownHeaderIsReported() throws Exception {
        HostFixture host = HostFixture.started(true);
        SampleData data = new SampleData();
        // Overwrites the sample results file with a zip of one entry whose header row starts with
        // Pivot; closing the stream before Visualize finishes the zip.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(data.results))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("enrichments.positive.tab"));
            zip.write("Pivot\tA1\nM1\t2\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        com.telvizo.labs.enviz.ui.model.ReportOutputPath.INSTANCE.setPath(data.results.getPath());
        HostFixture.press(host.panel(), "Visualize");
        HostFixture.flushEdt();
        boolean reported = false;
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof javax.swing.JOptionPane)
                reported |= String.valueOf(((javax.swing.JOptionPane) ((javax.swing.JDialog) w).getContentPane().getComponent(0)).getMessage()).contains("incorrect header line");
        assertTrue("the unknown archive is reported", reported);
    }
}
