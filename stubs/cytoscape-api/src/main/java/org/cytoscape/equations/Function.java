// Stand-in for the Cytoscape 3 equations API: a function that equations may call.
package org.cytoscape.equations;

public interface Function {
    String getName();

    String getFunctionSummary();

    Class<?> getReturnType();

    Object evaluateFunction(Object[] args);
}
