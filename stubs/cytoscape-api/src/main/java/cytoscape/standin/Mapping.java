package cytoscape.standin;

import java.awt.Color;
import java.util.Map;
import java.util.TreeMap;

import org.cytoscape.model.CyRow;
import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.vizmap.VisualMappingFunction;
import org.cytoscape.view.vizmap.VisualMappingFunctionFactory;
import org.cytoscape.view.vizmap.mappings.BoundaryRangeValues;
import org.cytoscape.view.vizmap.mappings.ContinuousMapping;
import org.cytoscape.view.vizmap.mappings.DiscreteMapping;
import org.cytoscape.view.vizmap.mappings.PassthroughMapping;

// Stand-in for the Cytoscape 3 desktop's mappings: discrete, continuous (colours and numbers interpolated) and passthrough, with their factories.
abstract class Mapping<K, V> implements VisualMappingFunction<K, V> {
    final String column;
    final Class<K> columnType;
    final VisualProperty<V> vp;

    Mapping(String column, Class<K> columnType, VisualProperty<V> vp) {
        this.column = column;
        this.columnType = columnType;
        this.vp = vp;
    }

    @Override
    public VisualProperty<V> getVisualProperty() {
        return vp;
    }

    enum Kind { DISCRETE, CONTINUOUS, PASSTHROUGH }

    /** Makes mappings of one kind. */
    static VisualMappingFunctionFactory factory(Kind kind) {
        return new VisualMappingFunctionFactory() {
            @Override
            public <K, V> VisualMappingFunction<K, V> createVisualMappingFunction(String attr, Class<K> type, VisualProperty<V> vp) {
                switch (kind) {
                    case DISCRETE: return new Discrete<>(attr, type, vp);
                    case CONTINUOUS: return new Continuous<>(attr, type, vp);
                    default: return new Passthrough<>(attr, type, vp);
                }
            }
        };
    }

    static final class Discrete<K, V> extends Mapping<K, V> implements DiscreteMapping<K, V> {
        private final Map<K, V> map = new java.util.HashMap<>();

        Discrete(String column, Class<K> type, VisualProperty<V> vp) {
            super(column, type, vp);
        }

        @Override
        public <T extends V> void putMapValue(K key, T value) {
            map.put(key, value);
        }

        @Override
        public V getMappedValue(CyRow row) {
            Object key = row.get(column, Object.class);
            return key == null ? null : map.get(key);
        }
    }

    static final class Passthrough<K, V> extends Mapping<K, V> implements PassthroughMapping<K, V> {
        Passthrough(String column, Class<K> type, VisualProperty<V> vp) {
            super(column, type, vp);
        }

        @Override
        public V getMappedValue(CyRow row) {
            Object value = row.get(column, Object.class);
            if (value == null)
                return null;
            if (vp.getRange() == String.class)
                return vp.getRange().cast(value.toString());
            if (vp.getRange() == Double.class && value instanceof Number)
                return vp.getRange().cast(((Number) value).doubleValue());
            return vp.getRange().isInstance(value) ? vp.getRange().cast(value) : null;
        }
    }

    static final class Continuous<K, V> extends Mapping<K, V> implements ContinuousMapping<K, V> {
        private final TreeMap<Double, BoundaryRangeValues<V>> points = new TreeMap<>();

        Continuous(String column, Class<K> type, VisualProperty<V> vp) {
            super(column, type, vp);
        }

        @Override
        public void addPoint(K value, BoundaryRangeValues<V> brv) {
            points.put(((Number) value).doubleValue(), brv);
        }

        @Override
        public V getMappedValue(CyRow row) {
            Object raw = row.get(column, Object.class);
            if (!(raw instanceof Number) || points.isEmpty())
                return null;
            double x = ((Number) raw).doubleValue();
            Map.Entry<Double, BoundaryRangeValues<V>> lo = points.floorEntry(x), hi = points.ceilingEntry(x);
            if (lo == null)
                return hi.getValue().lesserValue;
            if (hi == null)
                return lo.getValue().greaterValue;
            if (lo.getKey() == x)
                return lo.getValue().equalValue;
            double f = (x - lo.getKey()) / (hi.getKey() - lo.getKey());
            return interpolate(lo.getValue().greaterValue, hi.getValue().lesserValue, f);
        }

        /**
         * Values are interpolated only for Color, Double and Integer ranges here; for any other
         * range the stub takes the lower point's greater value below the midpoint and the upper
         * point's lesser value from it on, whereas Cytoscape also interpolates other number types.
         */
        private V interpolate(V a, V b, double f) {
            Object v;
            if (a instanceof Color && b instanceof Color) {
                Color c1 = (Color) a, c2 = (Color) b;
                v = new Color(mix(c1.getRed(), c2.getRed(), f), mix(c1.getGreen(), c2.getGreen(), f), mix(c1.getBlue(), c2.getBlue(), f), mix(c1.getAlpha(), c2.getAlpha(), f));
            } else if (a instanceof Double && b instanceof Double)
                v = (Double) a + ((Double) b - (Double) a) * f;
            else if (a instanceof Integer && b instanceof Integer)
                v = mix((Integer) a, (Integer) b, f);
            else
                v = f < 0.5 ? a : b;
            return vp.getRange().cast(v);
        }

        private static int mix(int a, int b, double f) {
            return (int) Math.round(a + (b - a) * f);
        }
    }
}
