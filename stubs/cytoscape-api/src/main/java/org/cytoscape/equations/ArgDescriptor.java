// Stand-in for the Cytoscape 3 equations API: one argument of a function.
package org.cytoscape.equations;

public final class ArgDescriptor {
    private final ArgType argType;
    private final String argName;
    private final String description;

    public ArgDescriptor(ArgType argType, String argName, String description) {
        this.argType = argType;
        this.argName = argName;
        this.description = description;
    }
}
