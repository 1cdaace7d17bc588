/*
 * Describes a node in the GO term hierarchy: its category, name and GO id, plus mutable parent and
 * child links held in raw Sets.
 */
package com.telvizo.labs.enviz.visualization.go;

import java.util.Set;

public interface GoTerm {
    void setCategory(GoTermCategory cat);

    GoTermCategory getCategory();

    /**
     * @return the name
     */
    String getName();

    void setName(String name);

    void addParent(GoTerm parent);

    void addChild(GoTerm child);

    void removeParent(GoTerm parent);

    void removeChild(GoTerm child);

    Set getParents();

    void setParents(Set parents);

    Set getChildren();

    String getGoId();
}
