package org.cytoscape.equations;

import java.util.Map;

// Stand-in for the Cytoscape 3 equations API: compiles "=FUNC($column, "text", 1.5)" into an Equation.
public interface EquationCompiler {
    boolean compile(String equation, Map<String, Class<?>> variableNameToTypeMap);

    Equation getEquation();

    String getLastErrorMsg();

    EquationParser getParser();
}
