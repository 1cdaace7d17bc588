/*
 * Copies node selection changes from one network's default node table to another's, matching rows
 * by the NAME column. Each instance works in one direction, and instances are registered in pairs
 * for two-way sync. Only target rows whose selection differs are written. When the reverse
 * listener then sees those writes, the rows it compares against already hold the new values, so it
 * writes nothing and the exchange stops.
 */
package com.telvizo.labs.enviz.visualization.go;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyRow;
import org.cytoscape.model.CyTable;
import org.cytoscape.model.events.RowSetRecord;
import org.cytoscape.model.events.RowsSetEvent;
import org.cytoscape.model.events.RowsSetListener;
import org.cytoscape.view.model.CyNetworkView;

class SelectionSyncListener implements RowsSetListener {

    final GoEnrichmentTask task;

    /** The source CyNetwork */
    private CyNetwork sourceNetwork;
    /** The source default node table */
    private CyTable sourceTable;
    /** The target CyNetwork */
    private CyNetwork targetNetwork;
    /** The target default node table */
    private CyTable targetTable;

    SelectionSyncListener(GoEnrichmentTask task, CyNetwork source, CyNetwork target) {
            this.task = task;
        sourceNetwork = source;
        sourceTable = sourceNetwork.getDefaultNodeTable();
        targetNetwork = target;
        targetTable = targetNetwork.getDefaultNodeTable();
    }

    public final void handleEvent(RowsSetEvent evt) {
        // Events for any table other than this listener's source table are ignored.
        if (evt.getSource() != sourceTable) {
            return;
        }

        // Only changes to the SELECTED column are copied; other column updates are ignored.
        if (!evt.containsColumn(CyNetwork.SELECTED)) {
            return;
        }

        // Save the selected/unselected information.
        Map map = new HashMap();
        // Every target row with the same name is matched, so one source node can change several
        // target nodes. The map is keyed by target SUID, so a row matched twice keeps the last
        // value seen.
        Collection collection = evt.getColumnRecords(CyNetwork.SELECTED);
        for (Iterator it = collection.iterator(); it.hasNext();) {
            RowSetRecord record = (RowSetRecord) it.next();
            CyRow row = record.getRow();
            boolean selected = row.get(CyNetwork.SELECTED, Boolean.class).booleanValue();
            String nodeName = row.get(CyNetwork.NAME, String.class);
            Collection matchingRows = targetTable.getMatchingRows(CyNetwork.NAME, nodeName);
            for (Iterator rowIt = matchingRows.iterator(); rowIt.hasNext();) {
                CyRow targetRow = (CyRow) rowIt.next();
                if (selected != targetRow.get(CyNetwork.SELECTED, Boolean.class).booleanValue()) {
                    Long suid = targetRow.get(CyIdentifiable.SUID, Long.class);
                    map.put(suid, Boolean.valueOf(selected));
                }
            }
        }

        // Set selected/unselected on the matching target rows.
        Set set = map.entrySet();
        for (Iterator it = set.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // Target rows are written only after all records are read, so the collection being
            // iterated never sees these writes.
            CyRow row = targetTable.getRow(entry.getKey());
            row.set(CyNetwork.SELECTED, entry.getValue());
        }

        // Views of the target network are refreshed only if some row changed, and without
        // restyling or layout.
        if (!map.isEmpty()) {
            Iterable targetViews = org.cytoscape.utils.CyUtils.getAppAdapter().getCyNetworkViewManager().getNetworkViews(targetNetwork);
            for (Iterator it = targetViews.iterator(); it.hasNext();) {
                CyNetworkView netView = (CyNetworkView) it.next();
                org.cytoscape.utils.CyUtils.updateViewSafely(netView, org.cytoscape.utils.StyleFlag.NO, org.cytoscape.utils.LayoutFlag.NO, null);
            }
        }
    }
}
