/*
 * Keeps the records of one table's written cells; column queries scan them by exact name on each
 * call.
 */
package org.cytoscape.model.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.cytoscape.event.AbstractCyEvent;
import org.cytoscape.model.CyTable;

// Stand-in for the Cytoscape 3 model API: cells written in one table.
public final class RowsSetEvent extends AbstractCyEvent<CyTable> {
    private final Collection<RowSetRecord> records;

    public RowsSetEvent(CyTable source, Collection<RowSetRecord> records) {
        super(source, RowsSetListener.class);
        this.records = records;
    }

    public Collection<RowSetRecord> getPayloadCollection() {
        return records;
    }

    public boolean containsColumn(String column) {
        return !getColumnRecords(column).isEmpty();
    }

    public Collection<RowSetRecord> getColumnRecords(String column) {
        List<RowSetRecord> found = new ArrayList<>();
        for (RowSetRecord r : records)
            if (r.getColumn().equals(column))
                found.add(r);
        return found;
    }
}
