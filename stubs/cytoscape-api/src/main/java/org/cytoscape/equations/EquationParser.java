// Stand-in for the Cytoscape 3 equations API: knows the functions equations may call.
package org.cytoscape.equations;

public interface EquationParser {
    void registerFunction(Function function);

    Function getFunction(String name);
}
