// Stand-in for the Cytoscape 3 vizmap API: the values below, at and above one point of a continuous mapping.
package org.cytoscape.view.vizmap.mappings;

public final class BoundaryRangeValues<V> {
    public final V lesserValue;
    public final V equalValue;
    public final V greaterValue;

    public BoundaryRangeValues(V lesser, V equal, V greater) {
        this.lesserValue = lesser;
        this.equalValue = equal;
        this.greaterValue = greater;
    }
}
