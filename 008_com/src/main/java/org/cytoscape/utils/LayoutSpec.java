/*
 * Holds an optional layout algorithm, a layout attribute name and a tunables map, and turns them
 * into the layout context used by CyUtils' layout methods. EMPTY, with every field null, selects
 * the default layout with its default context.
 */
package org.cytoscape.utils;

import java.util.Map;

import org.cytoscape.view.layout.CyLayoutAlgorithm;
import org.cytoscape.work.TunableSetter;

public class LayoutSpec {

	private final CyLayoutAlgorithm algorithm;
	private final String layoutAttribute;
	private final Map tunables;
	
	public static final LayoutSpec EMPTY = new LayoutSpec(null, null, null);
	
	public LayoutSpec( final CyLayoutAlgorithm algorithm,
			final String layoutAttribute, final Map tunables) {
		this.algorithm = algorithm;
		this.layoutAttribute = layoutAttribute;
		this.tunables = tunables;
	}
	
	
	final public Object buildLayoutContext() {
		// Without an algorithm the default layout's default context is used.
		if (algorithm == null)
			return CyUtils.getAppAdapter().getCyLayoutAlgorithmManager().getDefaultLayout().getDefaultLayoutContext();
		
		// Tunables are ignored when no algorithm is set. When they are present, a new context is
		// created and filled through the TunableSetter service, so the algorithm's default context
		// is left unchanged.
		if (tunables == null)
			return algorithm.getDefaultLayoutContext();
		else {
			final Object layoutContext = algorithm.createLayoutContext();
			final TunableSetter tunableSetterServiceRef = CyUtils.getServiceRegistrar().getService(TunableSetter.class);
			tunableSetterServiceRef.applyTunables(layoutContext, tunables);
			return layoutContext;
		}
		
	}
	
	final public CyLayoutAlgorithm getAlgorithm() {
		return algorithm;
	}
	
	final public String getLayoutAttribute() {
		return layoutAttribute;
	}
	
}
