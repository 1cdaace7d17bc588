/*
 * Serves three steps that callers run in order: newGPMLContentsTask fetches a pathway's GPML text,
 * createReader parses that text into nodes and directed edges of a given network, and
 * createViewBuilder moves node views to the GpmlX and GpmlY values the reader stored. One object
 * is the activator, the client factory, the client and the reader factory, so create hands back
 * the app itself.
 */
package wikipathways.standin;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cytoscape.app.swing.CySwingAppAdapter;
import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.model.CyTable;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.presentation.property.NodeShapeVisualProperty;
import org.cytoscape.view.vizmap.VisualStyle;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.wikipathways.cytoscapeapp.GpmlConversionMethod;
import org.wikipathways.cytoscapeapp.GpmlReaderFactory;
import org.wikipathways.cytoscapeapp.ResultTask;
import org.wikipathways.cytoscapeapp.WPClient;
import org.wikipathways.cytoscapeapp.WPClientFactory;
import org.wikipathways.cytoscapeapp.WPPathway;

import cytoscape.standin.GridLayout;

// Stand-in for the WikiPathways app: registers its client factory and GPML reader and adds its "WikiPathways" visual style; the client asks the web service at the wikipathways.url setting for a pathway's GPML, the reader makes its data nodes and interactions a network.
public final class WikiPathwaysApp implements BundleActivator, WPClientFactory, WPClient, GpmlReaderFactory {
    /** The web service's base address; a setting, so tests can point it at this machine. */
    static String serviceUrl() {
        return System.getProperty("wikipathways.url", "http://webservice.wikipathways.org");
    }

    @Override
    public void start(BundleContext context) {
        context.registerService(WPClientFactory.class, this, new Hashtable<>());
        context.registerService(GpmlReaderFactory.class, this, new Hashtable<>());
        addPathwayStyle(context.getService(context.getServiceReference(CySwingAppAdapter.class)));
    }

    /** The app's "WikiPathways" visual style: pathway boxes, white with a thin black border, labelled with the node names. */
    private static void addPathwayStyle(CySwingAppAdapter host) {
        VisualStyle style = host.getVisualStyleFactory().createVisualStyle("WikiPathways");
        style.setDefaultValue(BasicVisualLexicon.NODE_SHAPE, NodeShapeVisualProperty.RECTANGLE);
        style.setDefaultValue(BasicVisualLexicon.NODE_FILL_COLOR, Color.WHITE);
        style.setDefaultValue(BasicVisualLexicon.NODE_BORDER_PAINT, Color.BLACK);
        style.setDefaultValue(BasicVisualLexicon.NODE_BORDER_WIDTH, 1.0);
        style.addVisualMappingFunction(host.getVisualMappingFunctionPassthroughFactory()
                .createVisualMappingFunction(CyNetwork.NAME, String.class, BasicVisualLexicon.NODE_LABEL));
        host.getVisualMappingManager().addVisualStyle(style);
    }

    @Override
    public void stop(BundleContext context) {
    }

    @Override
    public WPClient create() {
        return this;
    }

    @Override
    public ResultTask<Reader> newGPMLContentsTask(WPPathway pathway) {
        return new ResultTask<Reader>() {
            @Override
            protected Reader checkedRun(TaskMonitor monitor) throws Exception {
                monitor.setTitle("Get GPML of " + pathway.getId());
                URL url = new URL(serviceUrl() + "/getPathway?pwId=" + URLEncoder.encode(pathway.getId(), "UTF-8")
                        + (pathway.getRevision() == null ? "" : "&revision=" + pathway.getRevision()));
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                if (c.getResponseCode() != 200)
                    throw new IOException("pathway " + pathway.getId() + ": HTTP " + c.getResponseCode());
                try (InputStream in = c.getInputStream()) {
                    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                    NodeList gpml = doc.getElementsByTagNameNS("*", "gpml");
                    if (gpml.getLength() == 0)
                        gpml = doc.getElementsByTagName("ns1:gpml");
                    if (gpml.getLength() == 0)
                        throw new IOException("no GPML for pathway " + pathway.getId());
                    return new StringReader(gpml.item(0).getTextContent());
                }
            }
        };
    }

    @Override
    public TaskIterator createReader(Reader gpml, CyNetwork network, GpmlConversionMethod method, boolean setNetworkName) {
        return new TaskIterator(new AbstractTask() {
            @Override
            public void run(TaskMonitor monitor) throws Exception {
                monitor.setTitle("Read GPML");
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(gpml));
                Element root = doc.getDocumentElement();
                if (setNetworkName)
                    network.getRow(network).set(CyNetwork.NAME, root.getAttribute("Name"));
                CyTable nodes = network.getDefaultNodeTable();
                for (String col : new String[] {"GraphID", "XrefId", "XrefDatasource", "Type"})
                    if (nodes.getColumn(col) == null)
                        nodes.createColumn(col, String.class, false);
                for (String col : new String[] {"GpmlX", "GpmlY"})
                    if (nodes.getColumn(col) == null)
                        nodes.createColumn(col, Double.class, false);
                Map<String, CyNode> byGraphId = new HashMap<>();
                NodeList dataNodes = root.getElementsByTagName("DataNode");
                for (int i = 0; i < dataNodes.getLength(); i++) {
                    Element dn = (Element) dataNodes.item(i);
                    CyNode node = network.addNode();
                    network.getRow(node).set(CyNetwork.NAME, dn.getAttribute("TextLabel"));
                    network.getRow(node).set("GraphID", dn.getAttribute("GraphId"));
                    network.getRow(node).set("Type", dn.getAttribute("Type"));
                    Element xref = first(dn, "Xref"), graphics = first(dn, "Graphics");
                    if (xref != null) {
                        network.getRow(node).set("XrefId", xref.getAttribute("ID"));
                        network.getRow(node).set("XrefDatasource", xref.getAttribute("Database"));
                    }
                    // With NETWORK no positions are stored, so the view builder later leaves these
                    // nodes where they were.
                    if (graphics != null && method == GpmlConversionMethod.PATHWAY) {
                        network.getRow(node).set("GpmlX", Double.valueOf(graphics.getAttribute("CenterX")));
                        network.getRow(node).set("GpmlY", Double.valueOf(graphics.getAttribute("CenterY")));
                    }
                    byGraphId.put(dn.getAttribute("GraphId"), node);
                }
                NodeList interactions = root.getElementsByTagName("Interaction");
                for (int i = 0; i < interactions.getLength(); i++) {
                    NodeList points = ((Element) interactions.item(i)).getElementsByTagName("Point");
                    if (points.getLength() < 2)
                        continue;
                    CyNode s = byGraphId.get(((Element) points.item(0)).getAttribute("GraphRef"));
                    CyNode t = byGraphId.get(((Element) points.item(points.getLength() - 1)).getAttribute("GraphRef"));
                    if (s != null && t != null) {
                        CyEdge e = network.addEdge(s, t, true);
                        network.getRow(e).set("interaction", ((Element) points.item(points.getLength() - 1)).getAttribute("ArrowHead"));
                    }
                }
            }
        });
    }

    private static Element first(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    @Override
    public TaskIterator createViewBuilder(CyNetwork network, CyNetworkView view) {
        return new TaskIterator(new AbstractTask() {
            @Override
            public void run(TaskMonitor monitor) {
                monitor.setTitle("Place pathway nodes");
                for (View<CyNode> v : view.getNodeViews()) {
                    Double x = network.getRow(v.getModel()).get("GpmlX", Double.class);
                    Double y = network.getRow(v.getModel()).get("GpmlY", Double.class);
                    if (x != null && y != null) {
                        v.setVisualProperty(GridLayout.X, x);
                        v.setVisualProperty(GridLayout.Y, y);
                    }
                }
            }
        });
    }
}
