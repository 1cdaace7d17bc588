/*
 * Builds, caches and registers Cytoscape visual styles for enrichment networks, choosing one style
 * per network type. getVisualStyle reads the network's type attribute and maps it to a style title
 * through networkTypeStyles. It returns a style from the local title cache or from the manager's
 * registered styles, and only otherwise builds a new one. Each create method copies a base style
 * and then adds mappings through the shared add helpers. The same object is then cached and
 * registered. The constructor must fill the lookup maps before any lookup. The class also compiles
 * normalization formulas and clears per-node bypass locks.
 */
package com.telvizo.labs.enviz.visualization;

import com.telvizo.labs.enviz.ENVizConfig;
import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.attributes.AttributeWriter;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.NetworkType;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.lsiutils.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cytoscape.equations.Equation;
import org.cytoscape.equations.EquationCompiler;
import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.utils.CyUtils;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.presentation.property.LineTypeVisualProperty;
import org.cytoscape.view.presentation.property.NodeShapeVisualProperty;
import org.cytoscape.view.vizmap.VisualMappingFunctionFactory;
import org.cytoscape.view.vizmap.VisualMappingManager;
import org.cytoscape.view.vizmap.VisualPropertyDependency;
import org.cytoscape.view.vizmap.VisualStyle;
import org.cytoscape.view.vizmap.VisualStyleFactory;
import org.cytoscape.view.vizmap.mappings.BoundaryRangeValues;
import org.cytoscape.view.vizmap.mappings.ContinuousMapping;
import org.cytoscape.view.vizmap.mappings.DiscreteMapping;
import org.cytoscape.view.vizmap.mappings.PassthroughMapping;

public class ENVizVisualStyleFactory implements VisualStyleProvider {

  /**
   * Static colours shared by every instance; the low colour comes from the global config, the
   * other is a fixed RGB value.
   */
  private static final Color enrichmentLowColor = ENVizConfig.INSTANCE.greenColor;
  private static final Color cumulativeGoColor  = new Color(0xFF, 0x68, 0x6D); 
  private final Color lightGrayColor            = new Color(0xCC, 0xCC, 0xCC);
  /**
   * Aliases lightGrayColor, which works only because field initializers run top to bottom and
   * lightGrayColor is declared first.
   */
  private final Color nodeFillColor             = lightGrayColor;
  private final Font  defaultFont               = new Font("Helvetica",Font.BOLD,12);
  /**
   * Subtracted from the style's default node width to get the default label width in
   * applyGoDefaults.
   */
  private static final Double labelWidthPadding  = 6.0;
  /**
   * Raw EnumMap from NetworkType to VisualNetworkType, filled by initTooltips; its values supply
   * the style titles used as cache keys.
   */
  private Map networkTypeStyles                  = new EnumMap(NetworkType.class);
  /**
   * Raw EnumMap from three NetworkType values to value column names, filled by initTransparencies.
   */
  private Map valueAttributeByType               = new EnumMap(NetworkType.class);
  /**
   * Style cache keyed by title; cacheStyle overwrites an entry that has the same title.
   */
  private Map stylesByTitle                      = new HashMap();
  private final VisualizationStyles visualStyles        = VisualizationStyles.defaultInstance;
  /**
   * The four node properties whose per-node bypass locks applyVisualStyle may clear; they are the
   * four node properties mapped from InGeneset or Correlation in createPathwayStyle.
   */
  private final Set lockedProperties             = new HashSet(4);
  
  
  /**
   * All three init calls must finish before getVisualStyle runs, because getNetworkKind reads
   * networkTypeStyles and returns null for any type not put there.
   */
  public ENVizVisualStyleFactory() {
    initTooltips();
    initTransparencies();
    initLockedProperties();
  }
  
  @Override
  public final Equation getEquation(final String vaName) {
    // The compiler comes from the service registrar on each call, so nothing compiled is kept
    // between calls.
    final EquationCompiler compiler = CyUtils.getServiceRegistrar()
        .getService(EquationCompiler.class);

    // Tells the compiler the column types the formula may reference; $CumEnrichmentValue must
    // resolve to Double or compile fails.
    final Map mapping = new HashMap();
    mapping.put("CumEnrichmentValue", Double.class);
    mapping.put("vaName", String.class);

    // On Windows, backslashes in the key become forward slashes, so no backslash lands inside the
    // quoted literal of the formula; for example a\b becomes a/b.
    final String newName = (File.separatorChar=='\\') ?
    	StringUtil.replaceString(vaName, "\\", "/") :
  	vaName;
    
    // For a key x/y this yields =NormalizeCumEnrichColoring($CumEnrichmentValue,"x/y"), which
    // reads each row's cumulative value together with the fixed key.
    final String eqnString = String.format("=NormalizeCumEnrichColoring($CumEnrichmentValue,\"%s\")", 
    			newName);

    boolean ok = compiler.compile(eqnString, mapping);
    
    // On a failed compile the error goes to stderr and null is returned, so callers must check for
    // null before using the equation.
    if (!ok) {
      System.err.println("The NormalizeCumEnrichColoring didn't compile! Error: "+compiler.getLastErrorMsg());
      return null;
    }
    else 
      return compiler.getEquation();
  }
  
  /**
   * Same steps as getEquation, but the formula reads the per-row EnrichmentValue column and calls
   * NormalizeEnrichColoring instead of the cumulative variant.
   */
  @Override
  public final Equation getEquationByName(final String vaName) {
    final EquationCompiler compiler = CyUtils.getServiceRegistrar()
        .getService(EquationCompiler.class);

    final Map mapping = new HashMap();
    mapping.put("EnrichmentValue", Double.class);
    mapping.put("vaName", String.class);

    final String newName = (File.separatorChar=='\\') ?
    				   StringUtil.replaceString(vaName, "\\", "/") :
				   vaName;

    final String eqnString = String.format("=NormalizeEnrichColoring($EnrichmentValue,\"%s\")", 
    			newName);

    boolean ok = compiler.compile(eqnString, mapping);
    
    if (!ok) {
      System.err.println("The NormalizeEnrichColoring didn't compile! Error: "+compiler.getLastErrorMsg());
      return null;
    }
    else 
      return compiler.getEquation();
  }
  
  
  private VisualStyle getCachedStyle(final String title) {
    return (VisualStyle) stylesByTitle.get(title);
  }
  
  private void cacheStyle(final VisualStyle style) {
    stylesByTitle.put(style.getTitle(), style);
  }

  @Override
  public final VisualStyle getVisualStyle(final CyNetwork network) {
      final VisualMappingManager vmm = CyUtils.getAppAdapter().getVisualMappingManager();      
      final NetworkType nt = AttributeAccess.getNetworkType(network);
      
      // A network without a recognised type attribute cannot be styled, so this fails at once and
      // the message lists the allowed values.
      if (nt == null) 
	  throw new IllegalStateException("ENVizVisualStyleFactoryImpl.getVisualStyle(): network '"+
		  CyUtils.getNetworkName(network)+"' doesn't have a '"+NetworkType.asAttribute()+
		  "' attribute with value in "+NetworkType.getPossibleValues()+"!");

      // For a NetworkType absent from networkTypeStyles, getNetworkKind returns null and toString
      // throws NullPointerException here, before the switch's default branch can run.
      final String networkStyleTitle = getNetworkKind(nt).toString();
      final VisualStyle cachedStyle = getCachedStyle(networkStyleTitle);
      if (cachedStyle != null)
	  return cachedStyle;
      
      // Reuses a registered style with the same title, for example one restored with a session, so
      // no second style with that title is added; the match is cached for next time.
      for (final Object o : vmm.getAllVisualStyles()) {
	  final VisualStyle style = (VisualStyle)o;
	  if (networkStyleTitle.equals(style.getTitle())) {
	      cacheStyle(style); // save for next time...
	      return style;
	  }
      }
      
      // The key is passed to every create method, but only createCumulativeStyle uses it, and only
      // in a log line.
      final String vaName = EdgeNeighbors.getFocusedPropertiesKey(network);

      final VisualStyle style;
      // PIVOT_GO and EDGE_GO both build the pivot style, matching initTooltips, which gives both
      // the ENVIZ_GO_PIVOT title; the built title and the cache key therefore agree.
      switch (nt) {
        case PIVOT_GO:
          style = createPivotStyle(vmm, vaName);
	  break;
	case CUMULATIVE_GO:
	  style = createCumulativeStyle(vmm, vaName, null);
	  break;
	case ENRICHMENT_GO:
	  style = createEnrichmentGoStyle(vmm, vaName);
	  break;
	case EDGE_GO:
	  style = createPivotStyle(vmm, vaName);
	  break;
	case PATHWAY:
	  style = createPathwayStyle(vmm, vaName);
	  break;
        case ENRICHMENT_GENERIC:
	  style = createGenericStyle(vmm, vaName);
	  break;
	case ENRICHMENT_PATHWAY:
	  style = createPathwayEnrichmentStyle(vmm, vaName);
	  break;
	default:
	  throw new IllegalStateException("ENVizVisualStyleFactoryImpl.getVisualStyle(): Got unexpected NetworkType switch '"+
		  nt + "'!");
      }
      
      // Caches before registering, so later calls return the same object from the map without
      // scanning the manager.
      cacheStyle(style);
      vmm.addVisualStyle(style);
      return style;
  }
  
  
  @Override
  public final VisualNetworkType getNetworkKind(final NetworkType nt) {
      // Returns null for a type with no entry; getVisualStyle calls toString on the result without
      // a check.
      return (VisualNetworkType) networkTypeStyles.get(nt);
  }
  
  /**
   * Fills networkTypeStyles. Two types share ENVIZ_GO_PIVOT, so pivot and edge GO networks share
   * one cached style.
   */
  private void initTooltips() {
      networkTypeStyles.put(NetworkType.PATHWAY, VisualNetworkType.ENVIZ_PATHWAY);
      networkTypeStyles.put(NetworkType.PIVOT_GO, VisualNetworkType.ENVIZ_GO_PIVOT);
      networkTypeStyles.put(NetworkType.EDGE_GO, VisualNetworkType.ENVIZ_GO_PIVOT);
      networkTypeStyles.put(NetworkType.CUMULATIVE_GO, VisualNetworkType.ENVIZ_GO_SUMMARY);
      networkTypeStyles.put(NetworkType.ENRICHMENT_PATHWAY, VisualNetworkType.ENVIZ_PATHWAY_ENRICHMENT);
      networkTypeStyles.put(NetworkType.ENRICHMENT_GO, VisualNetworkType.ENVIZ_GO_ENRICHMENT);
      networkTypeStyles.put(NetworkType.ENRICHMENT_GENERIC, VisualNetworkType.ENVIZ_GENERIC_ENRICHMENT);
  }
  
  private void initTransparencies() {
      // Both GO enrichment and cumulative GO use the cumulative column; pivot GO uses the per-node
      // EnrichmentValue column.
      valueAttributeByType.put(NetworkType.ENRICHMENT_GO, "CumEnrichmentValue");
      valueAttributeByType.put(NetworkType.CUMULATIVE_GO, "CumEnrichmentValue");
      valueAttributeByType.put(NetworkType.PIVOT_GO, "EnrichmentValue");
  }
  
  
  /**
   * Copies the manager's default style, so every property not set here or by later helpers keeps
   * the default style's value. The title set here is the key used by the cache and the manager
   * scan.
   */
  private VisualStyle createBaseStyle(final String title) {
      final VisualMappingManager vmm = CyUtils.getAppAdapter().getVisualMappingManager();      
      final VisualStyle defaultStyle = vmm.getDefaultVisualStyle();
      final VisualStyle vstyle = CyUtils.getAppAdapter().getVisualStyleFactory().createVisualStyle(defaultStyle);
      vstyle.setTitle(title);
      // Unlocks node size so NODE_HEIGHT (from addBorderLineTypeMapping) and NODE_WIDTH (from
      // addLabelWidthMapping) can be mapped independently. If the dependency is missing this does
      // nothing.
      setNodeSizeLocked(vstyle, false);
      
      vstyle.setDefaultValue(BasicVisualLexicon.NETWORK_BACKGROUND_PAINT, Color.white);
      vstyle.setDefaultValue(BasicVisualLexicon.NODE_SELECTED_PAINT, ENVizConfig.INSTANCE.yellowColor);
      vstyle.setDefaultValue(BasicVisualLexicon.EDGE_STROKE_SELECTED_PAINT, ENVizConfig.INSTANCE.yellowColor);
      return vstyle;
  }

  
  private VisualStyle createGenericStyle(final VisualMappingManager vmm, final String vaName) {
    final VisualStyle vsGeneric = createBaseStyle(VisualNetworkType.ENVIZ_GENERIC_ENRICHMENT.toString());

    // Pathway defaults fix the width at 60, and the LabelWidth passthrough added below overrides
    // it for nodes that carry that column.
    applyPathwayDefaults(vsGeneric, nodeFillColor);
    addLabelMapping(vsGeneric);
    addShapeMapping(vsGeneric);
    addFillMapping(vsGeneric, "NormalizedCumEnrichmentValue");
    addLabelWidthMapping(vsGeneric);
    
    // Node heights by entity type; for example, a node whose type column equals GO's string gets
    // height 64, and a type not listed keeps the style's default height.
    final Map mapping = new HashMap();
    mapping.put(EnrichmentFilter.BIO_ENTITY, 30.0);
    mapping.put(EnrichmentFilter.PATHWAY, 50.0);
    mapping.put(EnrichmentFilter.GO,    64.0);
    addBorderLineTypeMapping(vsGeneric, mapping);

    // Edges whose interaction is negative are blue and positive ones red; any other interaction
    // value keeps the default stroke colour.
    addInteractionColorMapping(vsGeneric, Color.BLUE, Color.RED);
    addEdgeWidthMapping(vsGeneric);
    addTransparencyMapping(vsGeneric);
    
    return vsGeneric;
  }

  private VisualStyle createPathwayEnrichmentStyle(final VisualMappingManager vmm, final String vaName) {
    final VisualStyle vsPathwayEnr = createBaseStyle(VisualNetworkType.ENVIZ_PATHWAY_ENRICHMENT.toString());

    applyPathwayDefaults(vsPathwayEnr, nodeFillColor);
    addLabelMapping(vsPathwayEnr);
    addShapeMapping(vsPathwayEnr);
    
    // The same height table as the generic style.
    final Map mapping = new HashMap();
    mapping.put(EnrichmentFilter.BIO_ENTITY, 30.0);
    mapping.put(EnrichmentFilter.PATHWAY, 50.0);
    mapping.put(EnrichmentFilter.GO,    64.0);
    addBorderLineTypeMapping(vsPathwayEnr, mapping);

    addLabelWidthMapping(vsPathwayEnr);

    // Unlike the generic style, edge colours come from the config green and the fixed cumulative
    // red instead of blue and red.
    addInteractionColorMapping(vsPathwayEnr, 
    			enrichmentLowColor, 
    			cumulativeGoColor);
    addEdgeWidthMapping(vsPathwayEnr);
    addTransparencyMapping(vsPathwayEnr);

    addFillMapping(vsPathwayEnr, "NormalizedCumEnrichmentValue");
    
    return vsPathwayEnr;
  }

  private VisualStyle createPathwayStyle(final VisualMappingManager vmm, final String vaName) {
      // Starts from the WikiPathways style so its pathway-specific defaults and mappings carry
      // over.
      VisualStyle inStyle = CyUtils.getVisualStyleByTitle("WikiPathways");

      // If that style is missing, the user sees an error, but a style is still built from the
      // default style, so callers always get a non-null result.
      if (inStyle == null) {
	  MessageDialogs.showError("We can't create a "+VisualNetworkType.ENVIZ_PATHWAY.toString()+
				   " visual style because the WikiPathways app hasn't defined the "+
				   "WikiPathways visual style.\n"+
				   "This can also happen if you are not connected to the Internet.");
	  inStyle = CyUtils.getAppAdapter().getVisualMappingManager().getDefaultVisualStyle();
      } 

      final VisualStyleFactory vsFactory = CyUtils.getAppAdapter().getVisualStyleFactory();
      final VisualStyle vstyle = vsFactory.createVisualStyle(inStyle);
      vstyle.setTitle(VisualNetworkType.ENVIZ_PATHWAY.toString());
      vstyle.setDefaultValue(BasicVisualLexicon.NODE_LABEL_COLOR, Color.BLACK);
      setNodeSizeLocked(vstyle, false);
      // Arrow heads follow the edge colour if the copied style has that dependency.
      setArrowColorMatchesEdge(vstyle, true);
      
      final VisualMappingFunctionFactory discreteFactory = CyUtils.getAppAdapter().getVisualMappingFunctionDiscreteFactory();

      // InGeneset values: 0 = not a seed, -1 = no data, 1 = in gene set
      final DiscreteMapping brDiscrete = (DiscreteMapping) discreteFactory.
	  createVisualMappingFunction("InGeneset", Integer.class, 
				      BasicVisualLexicon.NODE_BORDER_LINE_TYPE);
      // Only 0 gets a dash-dot border; -1 and 1 are solid, and a node with no InGeneset value
      // falls back to the style default.
      brDiscrete.putMapValue(0, LineTypeVisualProperty.DASH_DOT);
      brDiscrete.putMapValue(-1, LineTypeVisualProperty.SOLID);
      brDiscrete.putMapValue(1, LineTypeVisualProperty.SOLID);
      vstyle.addVisualMappingFunction(brDiscrete);

      final DiscreteMapping ltDiscrete = (DiscreteMapping) discreteFactory.
	  createVisualMappingFunction("InGeneset", Integer.class, 
				      BasicVisualLexicon.NODE_LABEL_TRANSPARENCY);
      // Nodes with InGeneset 0 get label alpha 125 of 255; 1 and -1 are fully opaque.
      ltDiscrete.putMapValue(0, 0x7D); // some transparency initially...
      ltDiscrete.putMapValue(1, 255);
      ltDiscrete.putMapValue(-1, 255);
      vstyle.addVisualMappingFunction(ltDiscrete);

      final VisualMappingFunctionFactory continuousFactory = CyUtils.getAppAdapter().getVisualMappingFunctionContinuousFactory();
      // Correlation is coloured green at -2, gray at 0 and red at 2, blended between points; for
      // example, 1.0 lies halfway between gray and red. Since each boundary triple is one colour,
      // values below -2 stay green and values above 2 stay red.
      final ContinuousMapping fillMapping = (ContinuousMapping) continuousFactory
        .createVisualMappingFunction("Correlation", 
                                     Double.class, BasicVisualLexicon.NODE_FILL_COLOR);
      Color lowColor  = ENVizConfig.INSTANCE.greenColor;
      Color highColor = ENVizConfig.INSTANCE.redColor;
      Color midColor  = Color.GRAY;
      BoundaryRangeValues lower = new BoundaryRangeValues(lowColor, lowColor, lowColor);
      BoundaryRangeValues mid = new BoundaryRangeValues(midColor, midColor, midColor);
      BoundaryRangeValues high = new BoundaryRangeValues(highColor, highColor, highColor);
      fillMapping.addPoint( -2.0, lower);
      fillMapping.addPoint( 0.0, mid);
      fillMapping.addPoint( 2.0, high);
      vstyle.addVisualMappingFunction(fillMapping);
      
      // Label colours follow the same Correlation points: white at -2, pale yellow at 0 and black
      // at 2, clamped beyond the ends in the same way.
      final ContinuousMapping labelMapping = (ContinuousMapping) continuousFactory
        .createVisualMappingFunction("Correlation", 
                                     Double.class, BasicVisualLexicon.NODE_LABEL_COLOR);
      final Color labelLowColor  = Color.WHITE;
      final Color labelMidColor  = new Color(0xFF, 0xFF, 0xCC);
      final Color labelHighColor = Color.BLACK;
      final BoundaryRangeValues labelLower  = new BoundaryRangeValues(labelLowColor, labelLowColor, labelLowColor);
      final BoundaryRangeValues labelMid    = new BoundaryRangeValues(labelMidColor, labelMidColor, labelMidColor);
      final BoundaryRangeValues labelHigh   = new BoundaryRangeValues(labelHighColor, labelHighColor, labelHighColor);
      labelMapping.addPoint( -2.0, labelLower);
      labelMapping.addPoint( 0.0,  labelMid);
      labelMapping.addPoint( 2.0,  labelHigh);
      vstyle.addVisualMappingFunction(labelMapping);
      
      return vstyle;
  }
  
  /**
   * Lists exactly the four node properties that createPathwayStyle maps from InGeneset or
   * Correlation.
   */
  private void initLockedProperties() {
    lockedProperties.add(BasicVisualLexicon.NODE_BORDER_LINE_TYPE);
    lockedProperties.add(BasicVisualLexicon.NODE_LABEL_COLOR);
    lockedProperties.add(BasicVisualLexicon.NODE_FILL_COLOR);
    lockedProperties.add(BasicVisualLexicon.NODE_LABEL_TRANSPARENCY);
  }
  
  
  /**
   * Sets no values itself; for each node and each requested property, it removes a bypass lock so
   * the style's mapping shows again. A lock is cleared only if the property is in
   * lockedProperties, and it is label colour or the node has an InGeneset value. Properties
   * outside the locked set are never touched.
   */
  @Override
  public final void applyVisualStyle(final CyNetworkView view, final Set properties) {
    for (final Object nobj : view.getNodeViews()) {
      final View nview = (View)nobj;
      for (final Object pobj : properties) {
        final VisualProperty prop = (VisualProperty)pobj;
        
        // The network is the same for every pass; it is only needed to look up each node's
        // InGeneset value.
        final CyNetwork network = view.getModel();
        if (lockedProperties.contains(prop) && 
            (BasicVisualLexicon.NODE_LABEL_COLOR.equals(prop) || 
              AttributeWriter.hasValue(network, (CyIdentifiable) nview.getModel(), 
                                       "InGeneset")) &&
            nview.isValueLocked(prop))
          nview.clearValueLock(prop);
      }
    }
  }
  

  /**
   * Creates a new VisualStyle for pivoted GO nodes, suitable for import into Cytoscape,
   * defining basic mappings.
   */
  private VisualStyle createPivotStyle(final VisualMappingManager vmm, final String vaName) {
    // No shape or height mapping is added, so every node is a rectangle of height 64 from the GO
    // defaults. Fill comes from the per-node normalized value rather than the cumulative one.
    final VisualStyle vsPivot = createBaseStyle(VisualNetworkType.ENVIZ_GO_PIVOT.toString());
    applyGoDefaults(vsPivot, lightGrayColor);
    addLabelMapping(vsPivot);
    addFillMapping(vsPivot, "NormalizedEnrichmentValue");
    return vsPivot;
  }

  /**
   * Creates a new VisualStyle for cumulative GO nodes displaying 
   * enrichment scores, suitable for import into Cytoscape.
   */
  private VisualStyle createCumulativeStyle(final VisualMappingManager vmm, 
                                            final String vaName,
                                            String title) {
    // getVisualStyle always passes null, so the summary title is used, matching the
    // ENVIZ_GO_SUMMARY key from initTooltips.
    if (title == null)
        title = VisualNetworkType.ENVIZ_GO_SUMMARY.toString();
    
    final VisualStyle vsCumulative = createBaseStyle(title);
    applyGoDefaults(vsCumulative, lightGrayColor);
    addLabelMapping(vsCumulative);

    // The only use of the key; it logs the cumulative range and does not affect the mapping.
    System.err.println("About to create GO Summary VS, cum enrichment bounds are : "+visualStyles.getCumulativeRange(vaName));
    addFillMapping(vsCumulative, "NormalizedCumEnrichmentValue");
    return vsCumulative;
  }

  /**
   * Applies GO node defaults. The label width derives from whatever default width the copied style
   * already has: with a default width of 75, the label width is 69.
   */
  private void applyGoDefaults(final VisualStyle vs, final Color fillColor) {
    vs.setDefaultValue(BasicVisualLexicon.NODE_LABEL_FONT_FACE, defaultFont); // private field
    vs.setDefaultValue(BasicVisualLexicon.NODE_BORDER_PAINT, Color.DARK_GRAY);
    vs.setDefaultValue(BasicVisualLexicon.NODE_BORDER_WIDTH, 1.0);
    vs.setDefaultValue(BasicVisualLexicon.NODE_LABEL_COLOR, Color.BLACK);
    vs.setDefaultValue(BasicVisualLexicon.NODE_FILL_COLOR, fillColor);
    vs.setDefaultValue(BasicVisualLexicon.NODE_SHAPE, NodeShapeVisualProperty.RECTANGLE);
    vs.setDefaultValue(BasicVisualLexicon.NODE_HEIGHT, 64.0);
    vs.setDefaultValue(BasicVisualLexicon.NODE_LABEL_FONT_SIZE, 8);
    // getDefaultValue returns a Double that is unboxed here, so a copied style with no width
    // default would throw NullPointerException.
    vs.setDefaultValue(BasicVisualLexicon.NODE_LABEL_WIDTH, vs.getDefaultValue(BasicVisualLexicon.NODE_WIDTH)-labelWidthPadding);
  }
  
  /**
   * Unlike the GO defaults, this fixes width 60 and label width 58 and leaves shape and height to
   * the style or later mappings.
   */
  private void applyPathwayDefaults(final VisualStyle vs, final Color fillColor) {
    vs.setDefaultValue(BasicVisualLexicon.NODE_LABEL_FONT_FACE, defaultFont); // private field
    vs.setDefaultValue(BasicVisualLexicon.NODE_BORDER_PAINT, Color.DARK_GRAY);
    vs.setDefaultValue(BasicVisualLexicon.NODE_BORDER_WIDTH, 1.0);
    vs.setDefaultValue(BasicVisualLexicon.NODE_LABEL_COLOR, Color.BLACK);
    vs.setDefaultValue(BasicVisualLexicon.NODE_FILL_COLOR, fillColor);
    vs.setDefaultValue(BasicVisualLexicon.NODE_WIDTH, 60.0);
    vs.setDefaultValue(BasicVisualLexicon.NODE_LABEL_WIDTH, 58.0);
  }

  /**
   * Must call addPoint() twice in general, lest there only be one mapping point.
   */
  private void addFillMapping(final VisualStyle vs, final String fillAttribute) {
    // The column must hold Double values; the mapping is built against Double.class.
    final VisualMappingFunctionFactory vmff = CyUtils.getAppAdapter().getVisualMappingFunctionContinuousFactory();
    final ContinuousMapping fillMapping = (ContinuousMapping) vmff.createVisualMappingFunction(fillAttribute, 
                                                                               java.lang.Double.class, 
                                                                               BasicVisualLexicon.NODE_FILL_COLOR);
    // Normalized 0 is yellow, 1 is red and 0.5 is halfway; values outside 0 to 1 stay at the end
    // colours.
    addBoundaryPoints(fillMapping, ENVizConfig.INSTANCE.yellowColor, ENVizConfig.INSTANCE.redColor);
    vs.addVisualMappingFunction(fillMapping);
  }
  
  /**
   * Shows each edge's Label column as its tooltip; only createEnrichmentGoStyle adds this mapping.
   */
  private void addTooltipMapping(final VisualStyle vs) 
  {
    final VisualMappingFunctionFactory vmff = CyUtils.getAppAdapter().
	getVisualMappingFunctionPassthroughFactory();

    final PassthroughMapping labelMapping = (PassthroughMapping) 
	vmff.createVisualMappingFunction("Label", java.lang.String.class, 
                 BasicVisualLexicon.EDGE_TOOLTIP);
    vs.addVisualMappingFunction(labelMapping);
  }
  
  /**
   * Despite the name, maps the node type column to NODE_HEIGHT. Types missing from the table keep
   * the default height, so in the GO enrichment style only bio entities are 30 tall and the others
   * stay 64.
   */
  private void addBorderLineTypeMapping(final VisualStyle vs, final Map typeToHeight) {
    final VisualMappingFunctionFactory vmff = CyUtils.getAppAdapter().
	getVisualMappingFunctionDiscreteFactory();

    final DiscreteMapping heightMapping = (DiscreteMapping) 
	vmff.createVisualMappingFunction(EnrichmentFilter.getTypeKey(), java.lang.String.class, 
                 BasicVisualLexicon.NODE_HEIGHT);
    
    for (final Iterator iter = typeToHeight.entrySet().iterator(); iter.hasNext();) {
	final Map.Entry entry = (Map.Entry)iter.next();
	// Keys are converted with toString because the type column holds strings, not enum values.
	heightMapping.putMapValue(((EnrichmentFilter)entry.getKey()).toString(), entry.getValue());
    }
    
    vs.addVisualMappingFunction(heightMapping);
  }

  /**
   * Two points at 0 and 1; each side uses one colour for below, equal and above, so there is no
   * jump at either boundary.
   */
  private void addBoundaryPoints(final ContinuousMapping mapping, final Color color1, final Color color2) {
    final BoundaryRangeValues lower = new BoundaryRangeValues(color1, color1, color1);
    final BoundaryRangeValues high = new BoundaryRangeValues(color2, color2, color2);
    mapping.addPoint(0.0, lower);
    mapping.addPoint(1.0, high);
  }
  
  /**
   * Return a new Visual Style for GO Enrichment 
   */
  private VisualStyle createEnrichmentGoStyle(final VisualMappingManager vmm, final String vaName) {
    // Builds a GO-based style that also maps entity shapes, edge colours, tooltips and per-node
    // width, with fill from the cumulative normalized value.
    final VisualStyle vsEnrichment = createBaseStyle(VisualNetworkType.ENVIZ_GO_ENRICHMENT.toString());

    applyGoDefaults(vsEnrichment, lightGrayColor);
    addLabelMapping(vsEnrichment);
    addShapeMapping(vsEnrichment);
    addInteractionColorMapping(vsEnrichment, Color.BLUE, Color.RED);
    addTooltipMapping(vsEnrichment);
    
    final Map mapping = new HashMap();
    mapping.put(EnrichmentFilter.BIO_ENTITY, 30.0);
    // Only bio entities get a mapped height; GO and pathway nodes keep the 64 default from
    // applyGoDefaults.
    addBorderLineTypeMapping(vsEnrichment, mapping);
    addLabelWidthMapping(vsEnrichment);
    addFillMapping(vsEnrichment, "NormalizedCumEnrichmentValue");
    return vsEnrichment;
  }
  
  private void addEdgeWidthMapping(final VisualStyle vs) {
    final VisualMappingFunctionFactory vmff = CyUtils.getAppAdapter().getVisualMappingFunctionContinuousFactory();
    // EnrichmentValue 0 gives width 1.0 and 100 gives 22.5, linear between them; for example, 50
    // gives 1 + 21.5 × 0.5 = 11.75. Values above 100 stay at 22.5.
    final ContinuousMapping widthMapping = (ContinuousMapping) 
      vmff.createVisualMappingFunction("EnrichmentValue", java.lang.Double.class, 
                                       BasicVisualLexicon.EDGE_WIDTH);
    final BoundaryRangeValues lower = new BoundaryRangeValues(1.0, 1.0, 1.0);
    final BoundaryRangeValues high = new BoundaryRangeValues(22.5, 22.5, 22.5);
    widthMapping.addPoint(0.0, lower);
    widthMapping.addPoint(100.0, high);
    vs.addVisualMappingFunction(widthMapping);
  }
  
  private void addTransparencyMapping(final VisualStyle vs) {
    final VisualMappingFunctionFactory vmff = CyUtils.getAppAdapter().getVisualMappingFunctionContinuousFactory();
    final ContinuousMapping transparencyMapping = (ContinuousMapping) 
      vmff.createVisualMappingFunction("EnrichmentValue", java.lang.Double.class, 
                                       BasicVisualLexicon.EDGE_TRANSPARENCY);

    // Value 0 gives alpha 125 and 10 gives 255, so value 5 gives 125 + 130 × 0.5 = 190. Values of
    // 10 and above are fully opaque.
    final BoundaryRangeValues lower = new BoundaryRangeValues(0x7D, 0x7D, 0x7D);
    final BoundaryRangeValues high = new BoundaryRangeValues(255, 255, 255);
    transparencyMapping.addPoint(0.0, lower);
    transparencyMapping.addPoint(10.0, high);
    vs.addVisualMappingFunction(transparencyMapping);
  }

  private void addLabelMapping(final VisualStyle vs) {
    final VisualMappingFunctionFactory vmff = CyUtils.getAppAdapter().
	getVisualMappingFunctionPassthroughFactory();
    // Copies each node's Label string into its displayed label unchanged.
    final PassthroughMapping labelMapping = (PassthroughMapping) vmff.createVisualMappingFunction("Label",
                                                                                            java.lang.String.class, 
                                                                                            BasicVisualLexicon.NODE_LABEL);
    vs.addVisualMappingFunction(labelMapping);
  }

  private void addLabelWidthMapping(final VisualStyle vs) {
    final VisualMappingFunctionFactory vmff = CyUtils.getAppAdapter().
	getVisualMappingFunctionPassthroughFactory();
    // Drives NODE_WIDTH, not label width, from the LabelWidth column; this needs node size
    // unlocked, as createBaseStyle and createPathwayStyle both do.
    final PassthroughMapping labelWidthMapping = (PassthroughMapping) vmff.createVisualMappingFunction("LabelWidth",
                                                                                                      java.lang.Double.class, 
                                                                                                      BasicVisualLexicon.NODE_WIDTH);
    vs.addVisualMappingFunction(labelWidthMapping);
  }
  
  private void addShapeMapping(final VisualStyle vs) {
    final VisualMappingFunctionFactory vmff = CyUtils.getAppAdapter().
	getVisualMappingFunctionDiscreteFactory();

    final DiscreteMapping shapeMapping = (DiscreteMapping)
      vmff.createVisualMappingFunction(EnrichmentFilter.getTypeKey(), java.lang.String.class, 
				       BasicVisualLexicon.NODE_SHAPE);
    
    // Bio entities are ellipses, while pathway and GO entries are rectangles; other type values
    // keep the default shape.
    shapeMapping.putMapValue(EnrichmentFilter.BIO_ENTITY.toString(), NodeShapeVisualProperty.ELLIPSE);
    shapeMapping.putMapValue(EnrichmentFilter.PATHWAY.toString(), NodeShapeVisualProperty.RECTANGLE);
    shapeMapping.putMapValue(EnrichmentFilter.GO.toString(), NodeShapeVisualProperty.RECTANGLE);
    
    vs.addVisualMappingFunction(shapeMapping);
  }

  private void addInteractionColorMapping(final VisualStyle vs, final Color negColor, final Color posColor) {
    final VisualMappingFunctionFactory vmff = CyUtils.getAppAdapter().
	getVisualMappingFunctionDiscreteFactory();
    final DiscreteMapping edgeMapping = (DiscreteMapping) 
      vmff.createVisualMappingFunction("interaction", String.class, 
                                       BasicVisualLexicon.EDGE_STROKE_UNSELECTED_PAINT);
    // Matches the interaction column exactly, so a value differing in case or spelling gets the
    // default colour.
    edgeMapping.putMapValue("enrichments.negative", negColor);
    edgeMapping.putMapValue("enrichments.positive", posColor);
    vs.addVisualMappingFunction(edgeMapping);
  }
  
  /**
   * Finds the dependency by its id string and sets it; returns false without changing anything if
   * the style has none. Callers ignore the result.
   */
  private boolean setNodeSizeLocked(final VisualStyle vs, final boolean andLocked) {
    final Set dependencies = vs.getAllVisualPropertyDependencies();
    
    for (final Object o : dependencies) {
        final VisualPropertyDependency dep = (VisualPropertyDependency) o;
        if (dep.getIdString().equals("nodeSizeLocked")) {
          dep.setDependency(andLocked);
          return true;
        }
    }
    
    return false;
  }
  
  /**
   * Same lookup as setNodeSizeLocked, for the arrow colour dependency; returns false and changes
   * nothing when it is absent.
   */
  private boolean setArrowColorMatchesEdge(final VisualStyle vs, final boolean andMatches) {
    final Set dependencies = vs.getAllVisualPropertyDependencies();
    
    for (final Object o : dependencies) {
        final VisualPropertyDependency dep = (VisualPropertyDependency) o;
        if (dep.getIdString().equals("arrowColorMatchesEdge")) {
          dep.setDependency(andMatches);
          return true;
        }
    }
    
    return false;
}


}
