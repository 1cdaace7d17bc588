/*
 * Turns a node's datasource label into an enum constant by exact string match. The static block
 * builds the lookup table once, when the class loads, from a fresh copy of the constants. Callers
 * read the table through getByLabel.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import java.util.HashMap;
import java.util.Map;

//------------------------------------------------------------------------------
// Xref data sources whose ids are matched directly against the correlation data.
//------------------------------------------------------------------------------
enum DataSourceType
{	
    /**
     * This exact label, "Entrez Gene", is the string a node's XrefDatasource value must equal for
     * getByLabel to return this constant.
     */
    ENTREZ_GENE("Entrez Gene"),
	;
	
//------------------------------------------------------------------------------
// The label, also used as the lookup key
//------------------------------------------------------------------------------
private final String label;

DataSourceType(String label)
{
	this.label = label;
}

//------------------------------------------------------------------------------
// toString() gives the label.
//------------------------------------------------------------------------------
@Override
public final String toString() { return label; }

//------------------------------------------------------------------------------
// Lookup by label
//------------------------------------------------------------------------------
private static final Map byLabel;
static
{
	// The starting capacity of 2 covers the single constant; HashMap grows if more constants are
	// added.
	byLabel = new HashMap(2);
	
	for(DataSourceType next : valuesCopy())
	{
		// Keys come from toString, which returns the label. If two constants had the same label,
		// the later one would replace the earlier.
		byLabel.put(next.toString(), next);
	}
}
/**
 * Returns the same map object on every call, so any change a caller makes would alter lookups for
 * all callers.
 */
static final Map getByLabel() { return byLabel; }
//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
// Copy of the values array
//------------------------------------------------------------------------------
public static final DataSourceType[] valuesCopy() { return DataSourceType.values().clone(); }
//------------------------------------------------------------------------------

}
