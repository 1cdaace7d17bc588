/*
 * Contract for the style to use for a network, for mapping a data NetworkType to a
 * VisualNetworkType, for equation lookups, and for applying a style to a chosen set of properties
 * of a view.
 */
package com.telvizo.labs.enviz.visualization;

import com.telvizo.labs.enviz.data.NetworkType;

import java.util.Set;

import org.cytoscape.equations.Equation;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.vizmap.VisualStyle;

public interface VisualStyleProvider {
    /**
     * Implicitly static final: a single ENVizVisualStyleFactory shared by all users, including
     * RebuildViewTask.
     */
    static VisualStyleProvider defaultProvider = new ENVizVisualStyleFactory();

    VisualStyle getVisualStyle(CyNetwork cyNetwork);

    VisualNetworkType getNetworkKind(NetworkType netType);

    /**
     * Both equation lookups take a String, and the contract alone does not show how their keys
     * differ.
     */
    Equation getEquation(String propName);
    Equation getEquationByName(String propName);

    void applyVisualStyle(CyNetworkView cyView, Set<VisualProperty> properties);
}
