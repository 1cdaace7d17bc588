/*
 * After a session loads, clears the restoring flag and reads the saved ranges from the ENViz app
 * file. Then, for each network view whose network carries a network type, it rewrites that
 * network's enrichment attribute and updates the view. Without a readable app file the networks
 * are left untouched. The flag is cleared before any early return, so view rebuilding resumes even
 * when restoring stops.
 */
package com.telvizo.labs.enviz;

import com.telvizo.labs.enviz.attributes.AttributeWriter;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.data.NetworkType;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.visualization.VisualizationStyles;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.session.CySession;
import org.cytoscape.session.events.SessionLoadedEvent;
import org.cytoscape.session.events.SessionLoadedListener;
import org.cytoscape.view.model.CyNetworkView;

class SessionViewRestorer implements SessionLoadedListener {

    final ENViz viz;

    SessionViewRestorer(ENViz viz) {
        this.viz = viz;
    }

    @Override
    public final void handleEvent(SessionLoadedEvent evnt) {

        ENViz.setRestoringSession(viz,false);

        CySession ses = evnt.getLoadedSession();

        // With no app file, or one that cannot be read, no network is restored or updated.
        if (!loadSessionInfo(ses)) {
            return;
        }

        Set<CyNetworkView> netviews = ses.getNetworkViews();
        for (CyNetworkView netview : netviews) {

            // Check if there is a valid network type.
            NetworkType type = AttributeAccess.getNetworkType(netview.getModel());
            // Views whose network has no recognised type are skipped.
            if (type != null) {
                restoreNetwork(netview.getModel(), type);

                org.cytoscape.utils.CyUtils.updateViewSafely(netview, org.cytoscape.utils.StyleFlag.YES, org.cytoscape.utils.LayoutFlag.NO, null);

            }
        }
    }

    private boolean loadSessionInfo(CySession ses) {
        // Restore the saved ENViz session information from our app file.

        Map fileListMap = ses.getAppFileListMap();
        List<File> filesList = (List<File>) fileListMap.get(MessageDialogs.getEnvizClassName());
        if (filesList == null || filesList.isEmpty()) {
            return false;
        }

        // only the first session info file is read
        File sessionDataFile = filesList.get(0);
        // A read failure is shown as an error dialog here, unlike the status message used by the
        // other session-loaded listener.
        try {
            VisualizationStyles.defaultInstance.loadRanges(sessionDataFile.getAbsolutePath());
        } catch (Exception e) {
            MessageDialogs.showError("We couldn't read the ENViz session information! Details: " + e.getMessage());
            return false;
        }
        return true;
    }

    private void restoreNetwork(CyNetwork net, NetworkType type) {

        // Pathway enrichment networks get the cumulative value rewritten and pivot GO networks the
        // plain value; any other type matches no case and is left unchanged.
        switch (type) {
            case ENRICHMENT_PATHWAY: {
                restoreCumEnrichmentValue(net);
            }
            break;
            case PIVOT_GO: {
                restoreEnrichmentValue(net);
            }
            break;
        }
    }

    /**
     * Rewrites each node's EnrichmentValue with the value it already holds: for example, 2.5 is
     * cleared to null and then set back to 2.5. Nodes without a value read null and are left
     * alone.
     */
    private void restoreEnrichmentValue(CyNetwork net) {

        List<CyNode> allnodes = net.getNodeList();
        for (CyNode node : allnodes) {

            Double force = AttributeWriter.getValue(net, node, "EnrichmentValue", Double.class);
            if (force != null) {
                // remove the attribute and re-write it
                AttributeWriter.setValue(net, node, "EnrichmentValue", null);
                AttributeWriter.setValue(net, node, "EnrichmentValue", force);
            }
        }
    }

    /**
     * Same rewrite as restoreEnrichmentValue, applied to the CumEnrichmentValue attribute of
     * pathway enrichment networks.
     */
    private void restoreCumEnrichmentValue(CyNetwork net) {
        List<CyNode> allnodes = net.getNodeList();
        for (CyNode node : allnodes) {

            Double force = AttributeWriter.getValue(net, node, "CumEnrichmentValue", Double.class);
            if (force != null) {

                // remove the attribute and re-write it
                AttributeWriter.setValue(net, node, "CumEnrichmentValue", null);
                AttributeWriter.setValue(net, node, "CumEnrichmentValue", force);
            }
        }
    }
}
