/*
 * Holds typed columns by name and rows by primary key in insertion order, and getRow creates a
 * missing row with its key stored under SUID. Reading a cell evaluates an Equation against the
 * same row, turns any Number into a Double when Double is asked for, and checks the type. Writing
 * checks the column and the type, removes the cell on null, then fires a RowsSetEvent with one
 * record through the desktop's registrar.
 */
package cytoscape.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cytoscape.equations.Equation;
import org.cytoscape.model.CyColumn;
import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyRow;
import org.cytoscape.model.CyTable;
import org.cytoscape.model.events.RowSetRecord;
import org.cytoscape.model.events.RowsSetEvent;

// Stand-in for the Cytoscape 3 desktop's tables: typed columns, rows by SUID, equations evaluated on read, a RowsSetEvent for each write.
public final class Table implements CyTable {
    private final String title;
    private final Desktop desktop;
    private final Map<String, Column> columns = new LinkedHashMap<>();
    private final Map<Object, Row> rows = new LinkedHashMap<>();

    Table(String title, Desktop desktop) {
        this.title = title;
        this.desktop = desktop;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public CyColumn getColumn(String columnName) {
        return columns.get(columnName);
    }

    @Override
    public <T> void createColumn(String columnName, Class<? extends T> type, boolean isImmutable) {
        addColumn(new Column(columnName, type, null, isImmutable));
    }

    @Override
    public <T> void createListColumn(String columnName, Class<T> listElementType, boolean isImmutable) {
        addColumn(new Column(columnName, List.class, listElementType, isImmutable));
    }

    private void addColumn(Column column) {
        if (columns.containsKey(column.name))
            throw new IllegalArgumentException("column '" + column.name + "' already exists in the " + title + " table");
        columns.put(column.name, column);
    }

    @Override
    public CyRow getRow(Object primaryKey) {
        return rows.computeIfAbsent(primaryKey, Row::new);
    }

    @Override
    public boolean rowExists(Object primaryKey) {
        return rows.containsKey(primaryKey);
    }

    @Override
    public Collection<CyRow> getMatchingRows(String columnName, Object value) {
        List<CyRow> found = new ArrayList<>();
        for (Row row : rows.values())
            if (value != null && value.equals(row.get(columnName, Object.class)))
                found.add(row);
        return found;
    }

    final class Column implements CyColumn {
        final String name;
        final Class<?> type, elementType;
        final boolean immutable;

        Column(String name, Class<?> type, Class<?> elementType, boolean immutable) {
            this.name = name;
            this.type = type;
            this.elementType = elementType;
            this.immutable = immutable;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public Class<?> getListElementType() {
            return elementType;
        }

        @Override
        public boolean isImmutable() {
            return immutable;
        }

        @Override
        public CyTable getTable() {
            return Table.this;
        }
    }

    final class Row implements CyRow {
        private final Map<String, Object> values = new HashMap<>();

        Row(Object key) {
            values.put(CyIdentifiable.SUID, key);
        }

        @Override
        public <T> T get(String columnName, Class<? extends T> type) {
            Object value = values.get(columnName);
            if (value instanceof Equation)
                value = ((Equation) value).evaluate(c -> get(c, Object.class));
            if (value == null)
                return null;
            if (type == Double.class && value instanceof Number)
                value = ((Number) value).doubleValue();
            if (!type.isInstance(value))
                throw new ClassCastException("column '" + columnName + "' holds " + value.getClass().getSimpleName() + ", not " + type.getSimpleName());
            @SuppressWarnings("unchecked") T t = (T) value;
            return t;
        }

        @Override
        public Object getRaw(String columnName) {
            return values.get(columnName);
        }

        @Override
        public <T> void set(String columnName, T value) {
            Column column = columns.get(columnName);
            if (column == null)
                throw new IllegalArgumentException("no column '" + columnName + "' in the " + title + " table");
            if (value != null && !(value instanceof Equation) && !column.type.isInstance(value))
                throw new IllegalArgumentException("column '" + columnName + "' takes " + column.type.getSimpleName() + ", not " + value.getClass().getSimpleName());
            if (value == null)
                values.remove(columnName);
            else
                values.put(columnName, value);
            desktop.registrar.fireEvent(new RowsSetEvent(Table.this, List.of(new RowSetRecord(this, columnName, value))));
        }

        @Override
        public boolean isSet(String columnName) {
            return values.get(columnName) != null;
        }

        @Override
        public Map<String, Object> getAllValues() {
            Map<String, Object> all = new HashMap<>();
            for (Map.Entry<String, Object> e : values.entrySet())
                all.put(e.getKey(), e.getValue() instanceof Equation ? get(e.getKey(), Object.class) : e.getValue());
            return all;
        }

        @Override
        public CyTable getTable() {
            return Table.this;
        }
    }
}
