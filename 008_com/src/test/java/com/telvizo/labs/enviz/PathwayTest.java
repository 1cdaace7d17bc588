/*
 * Exercises ENViz's WikiPathways features end to end against a local HTTP service. Before each
 * test the service binds to a free loopback port and publishes its address as the wikipathways.url
 * system property. It serves pathway info or GPML for ids in known, and a SOAP fault with status
 * 500 for any other id. Tests generate pathway annotations from SampleData, analyze and visualize,
 * then run the edge and node menu task factories found in the desktop's registrar, checking
 * networks, views, style and label colors. After each test the service stops, the property is
 * cleared and every window is disposed.
 */
package com.telvizo.labs.enviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import org.cytoscape.model.CyNetwork;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Pathway annotations, the pathway enrichment network, and pathways loaded from a loopback WikiPathways service. */
public class PathwayTest {
    private HttpServer service;
    /**
     * Mutable, so a test can clear it mid-run and make every later request fail.
     */
    private final java.util.Set<String> known = new java.util.HashSet<>(java.util.List.of("WP254", "WP534"));

    /** A stand-in web service knowing WP254 and WP534, answering unknown ids with an error. */
    @Before
    public void startService() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Pulls the pwId value out of the query, e.g. "pwId=WP254&revision=0" gives WP254. A
            // query without pwId comes back whole and so is never in known.
            String id = query.replaceAll(".*pwId=([A-Za-z0-9]+).*", "$1");
            String body;
            int status = 200;
            // Unknown ids get the fault before the path is checked. A path ending in
            // /getPathwayInfo gets the info record, and any other path gets the GPML, escaped &
            // first and then < so the produced &lt; is not escaped twice.
            if (!known.contains(id)) {
                status = 500;
                body = "<soap:Fault><faultstring>Pathway " + id + " not found</faultstring></soap:Fault>";
            } else if (exchange.getRequestURI().getPath().endsWith("/getPathwayInfo"))
                body = "<ns1:getPathwayInfoResponse><ns1:pathwayInfo><ns1:id>" + id + "</ns1:id><ns1:url>u</ns1:url>"
                        + "<ns1:name>" + id + " pathway</ns1:name><ns1:species>Homo sapiens</ns1:species><ns1:revision>7</ns1:revision>"
                        + "</ns1:pathwayInfo></ns1:getPathwayInfoResponse>";
            else
                body = "<ns1:getPathwayResponse><ns1:pathway><ns1:gpml>" + gpml(id).replace("&", "&amp;").replace("<", "&lt;")
                        + "</ns1:gpml></ns1:pathway></ns1:getPathwayResponse>";
            // The length is taken from the UTF-8 bytes rather than the string, so the declared
            // length matches what is written.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            // Closing the body through try-with-resources completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        service.start();
        // The port is known only after binding, so the URL is published here rather than fixed in
        // advance.
        System.setProperty("wikipathways.url", "http://127.0.0.1:" + service.getAddress().getPort());
    }

    static String gpml(String id) {
        // Two gene products, G1 at x 10 and G2 at x 90, are joined by one arrowed interaction from
        // a to b. The test expects one edge and G2 at x 90.
        return "<Pathway Name=\"" + id + "\">"
                + "<DataNode TextLabel=\"G1\" GraphId=\"a\" Type=\"GeneProduct\"><Graphics CenterX=\"10\" CenterY=\"20\"/><Xref Database=\"Entrez Gene\" ID=\"1001\"/></DataNode>"
                + "<DataNode TextLabel=\"G2\" GraphId=\"b\" Type=\"GeneProduct\"><Graphics CenterX=\"90\" CenterY=\"20\"/><Xref Database=\"Entrez Gene\" ID=\"1002\"/></DataNode>"
                + "<Interaction><Graphics><Point GraphRef=\"a\"/><Point GraphRef=\"b\" ArrowHead=\"Arrow\"/></Graphics></Interaction></Pathway>";
    }

    @After
    public void stop() throws Exception {
        // Delay 0 stops the server without waiting for open exchanges.
        service.stop(0);
        System.clearProperty("wikipathways.url");
        // Disposal runs on the event thread, following Swing's threading rule.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
        // A shown desktop shuts down when its window closes; that ends before the next test starts.
        HostFixture.flushEdt();
    }

    @Test
    public void pathwayAnnotationsEnrichmentNetworkAndPathwayViews() throws Exception {
        SampleData data = new SampleData();
        // true writes the property that starts ENViz at launch.
        HostFixture host = HostFixture.started(true);
        File annotations = host.generateAnnotations(data, "WikiPathways");
        List<String> lines = Files.readAllLines(annotations.toPath());
        // The header names each pathway column. G1's row marks it as in WP254 and WP534 but not in
        // WP179.
        assertEquals("Gene\tAPOPTOSIS_Apoptosis_WP254\tCELL CYCLE_Cell_cycle_WP179\tGLYCOLYSIS_Glycolysis_WP534", lines.get(0));
        assertEquals("G1\t1\t0\t1", lines.get(1));

        // Analyze with these annotations and visualize: the pathway enrichment network.
        analyzeAndVisualize(host, data);
        CyNetwork enrich = null;
        // Keeps the last network in the set's iteration order, which the test takes to be the
        // enrichment network just made.
        for (CyNetwork n : host.desktop.getCyNetworkManager().getNetworkSet())
            enrich = n;
        assertEquals("results enrichments (Homo sapiens)", enrich.getRow(enrich).get(CyNetwork.NAME, String.class));
        assertNotNull(GoTest.node(enrich, "APOPTOSIS_Apoptosis_WP254"));
        assertTrue(enrich.getEdgeCount() > 0);
        org.cytoscape.view.model.CyNetworkView view = GoTest.view(host, enrich);
        // Opens the Visualization section so its sliders are laid out and isShowing can tell them
        // apart.
        HostFixture.press(host.panel(), "\u25B8 Visualization");
        List<com.telvizo.labs.enviz.ui.sliders.RangeSlider> sliders = new java.util.ArrayList<>();
        GoTest.collect(host.panel(), sliders);
        // Sliders are collected in panel order: the first must be hidden and the second shown.
        assertEquals("a pathway network shows the cumulative slider only", List.of(false, true),
                List.of(sliders.get(0).isShowing(), sliders.get(1).isShowing()));

        // The edge menu loads the edge's pathway from the WikiPathways service into a new view.
        org.cytoscape.view.model.View<org.cytoscape.model.CyEdge> edge = view.getEdgeView(enrich.getEdgeList().get(0));
        // Counted before the menu runs, so exactly one new network can be asserted.
        int networks = host.desktop.getCyNetworkManager().getNetworkSet().size();
        runEdgeMenu(host, view, edge, com.telvizo.labs.enviz.visualization.pathway.PathwayEdgeTaskFactory.class);
        CyNetwork pathway = newest(host);
        assertEquals(networks + 1, host.desktop.getCyNetworkManager().getNetworkSet().size());
        assertNotNull("the GPML's gene is a node", GoTest.node(pathway, "G2"));
        assertEquals(1, pathway.getEdgeCount());
        assertTrue("its info came from the service", host.desktop.getTasks().getMessages().contains("Retrieve info for 'WP254'"));
        // 90 is G2's CenterX in the GPML, so the node keeps its pathway position.
        assertEquals(90.0, GoTest.view(host, pathway).getNodeView(GoTest.node(pathway, "G2")).getVisualProperty(cytoscape.standin.GridLayout.X), 1e-9);
        // Its style is built from the WikiPathways app's style: the pathway's boxes.
        org.cytoscape.view.vizmap.VisualStyle style = host.desktop.getVisualMappingManager().getVisualStyle(GoTest.view(host, pathway));
        assertEquals("ENVizPathway", style.getTitle());
        assertEquals(org.cytoscape.view.presentation.property.NodeShapeVisualProperty.RECTANGLE,
                style.getDefaultValue(org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_SHAPE));

        // The pivot's menu lays out a view of each of its pathways.
        int views = host.desktop.getCyNetworkViewManager().getNetworkViewSet().size();
        org.cytoscape.view.model.View<org.cytoscape.model.CyNode> m1 = view.getNodeView(GoTest.node(enrich, "M1"));
        // Every registered node-view factory is checked, and only the pivot pathways factory is
        // run on M1's view.
        for (org.cytoscape.task.NodeViewTaskFactory f : host.desktop.getRegistrar().getServices(org.cytoscape.task.NodeViewTaskFactory.class))
            if (f instanceof com.telvizo.labs.enviz.visualization.pathway.PivotPathwaysTaskFactory)
                host.desktop.getTasks().execute(f.createTaskIterator(m1, view));
        HostFixture.flushEdt();
        assertTrue(host.desktop.getCyNetworkViewManager().getNetworkViewSet().size() > views);

        // An id the service doesn't know is reported, and no network is left behind.
        known.clear();
        networks = host.desktop.getCyNetworkManager().getNetworkSet().size();
        runEdgeMenu(host, view, edge, com.telvizo.labs.enviz.visualization.pathway.PathwayEdgeTaskFactory.class);
        org.cytoscape.work.FinishStatus status = host.desktop.getTasks().getLastStatus();
        assertEquals(org.cytoscape.work.FinishStatus.Type.FAILED, status.getType());
        // The exception message doubles as the failure text if this assertion fails.
        assertTrue(status.getException().getMessage(), status.getException().getMessage().contains("with id:WP254"));
        // The count is unchanged, showing the failed load left no network behind.
        assertEquals(networks, host.desktop.getCyNetworkManager().getNetworkSet().size());
    }

    /** Analyzes the sample pivots with the generated annotations and visualizes the result at cutoff 1. */
    private static void analyzeAndVisualize(HostFixture host, SampleData data) throws Exception {
        // The pivots become the sample input and the results archive becomes the log output before
        // Analyze is pressed.
        com.telvizo.labs.enviz.ui.model.SampleInputPath.INSTANCE.setPath(data.pivots.getPath());
        com.telvizo.labs.enviz.ui.model.LogOutputPath.INSTANCE.setPath(data.results.getPath());
        HostFixture.press(host.panel(), "Analyze");
        // The cutoff spinner is found because it still holds the configured base value, so this
        // lookup must come before anything changes that value.
        javax.swing.JSpinner cutoff = HostFixture.spinnerAt(host.panel(), ENVizConfig.INSTANCE.baseRangeValue);
        SwingUtilities.invokeAndWait(() -> cutoff.setValue(1.0));
        HostFixture.press(host.panel(), "Visualize");
        HostFixture.flushEdt();
    }

    /** A pathway's labels go from white through light yellow to black as its genes' correlation goes from -2 through 0 to 2. */
    @Test
    public void pathwayLabelColorFollowsTheCorrelationScale() throws Exception {
        SampleData data = new SampleData();
        HostFixture host = HostFixture.started(true);
        host.generateAnnotations(data, "WikiPathways");
        analyzeAndVisualize(host, data);
        CyNetwork enrich = newest(host);
        org.cytoscape.view.model.CyNetworkView view = GoTest.view(host, enrich);
        // Loads the first edge's pathway, which newest then returns as the pathway network.
        runEdgeMenu(host, view, view.getEdgeView(enrich.getEdgeList().get(0)), com.telvizo.labs.enviz.visualization.pathway.PathwayEdgeTaskFactory.class);
        CyNetwork pathway = newest(host);
        int checked = 0;
        for (org.cytoscape.model.CyNode n : pathway.getNodeList()) {
            Double c = pathway.getRow(n).get("Correlation", Double.class);
            // Nodes without a correlation, or at or beyond ±2 where the scale ends, are skipped.
            if (c == null || Math.abs(c) >= 2)
                continue;
            java.awt.Color mid = new java.awt.Color(0xFF, 0xFF, 0xCC);
            java.awt.Color from = c < 0 ? java.awt.Color.WHITE : mid, to = c < 0 ? mid : java.awt.Color.BLACK;
            // f is the position of c within the half of the scale it falls in. For example, c = -1
            // gives f = 0.5 from white toward (255,255,204): blue is 255 - 51*0.5 = 229.5, rounded
            // to 230. c = 1 gives f = 0.5 toward black, so the expected color is (128,128,102).
            double f = c < 0 ? (c + 2) / 2 : c / 2;
            java.awt.Color expected = new java.awt.Color((int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * f),
                    (int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * f), (int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * f));
            assertEquals("label of correlation " + c, expected, GoTest.view(host, pathway).getNodeView(n)
                    .getVisualProperty(org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_LABEL_COLOR));
            checked++;
        }
        // Guards against the loop skipping every node and passing without checking anything.
        assertTrue("the pathway's genes carry their correlation", checked > 0);
    }

    private static void runEdgeMenu(HostFixture host, org.cytoscape.view.model.CyNetworkView view,
            org.cytoscape.view.model.View<org.cytoscape.model.CyEdge> edge, Class<?> type) throws Exception {
        // Runs every registered edge factory of the type, each checked ready first. If none
        // matches, nothing runs and only the later assertions notice.
        for (org.cytoscape.task.EdgeViewTaskFactory f : host.desktop.getRegistrar().getServices(org.cytoscape.task.EdgeViewTaskFactory.class))
            if (type.isInstance(f)) {
                assertTrue(f.isReady(edge, view));
                host.desktop.getTasks().execute(f.createTaskIterator(edge, view));
            }
        // Lets event-thread work queued by the task finish before the caller checks results.
        HostFixture.flushEdt();
    }

    private static CyNetwork newest(HostFixture host) {
        CyNetwork last = null;
        // Returns the last network in the set's iteration order, or null when there is none.
        for (CyNetwork n : host.desktop.getCyNetworkManager().getNetworkSet())
            last = n;
        return last;
    }
}
