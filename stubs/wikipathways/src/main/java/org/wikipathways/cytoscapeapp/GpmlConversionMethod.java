// Stand-in for the WikiPathways app's services: how GPML becomes a network.
package org.wikipathways.cytoscapeapp;

public enum GpmlConversionMethod { PATHWAY, NETWORK }
