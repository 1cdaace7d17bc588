// Stand-in for the Cytoscape 3 equations API: a function described by its argument descriptors.
package org.cytoscape.equations;

public abstract class AbstractFunction implements Function {
    private final ArgDescriptor[] argDescriptors;

    public AbstractFunction(ArgDescriptor[] argDescriptors) {
        this.argDescriptors = argDescriptors;
    }
}
