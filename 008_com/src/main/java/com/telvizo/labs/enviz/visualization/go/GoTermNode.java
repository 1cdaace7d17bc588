package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.lsiutils.MiscUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * GoTermNode does not override equals or hashCode, so the parent and child sets hold terms by
 * identity. Two nodes with the same GO id are separate entries.
 */
public class GoTermNode implements GoTerm {

    /**
     * The label of the GO term
     */
    private String label;
    /**
     * A set of the children GO terms
     */
    private java.util.Set children;

    /**
     * The category of the GO term
     */
    private GoTermCategory category;

    /**
     * The id of the GO term
     */
    private String goId;
    /**
     * A set of the parent GO terms
     */
    private java.util.Set parents;

    /**
     * Creates a GoTermNode with the given GO id and empty parent and child sets
     */
    public GoTermNode(String goId) {
        this.goId = goId;
        // Both sets start empty. The capacity of 5 only sizes the first allocation.
        children = new HashSet(5);
        parents = new HashSet(5);
    }

    /**
     * Sets the category of the GO term to the cat parameter
     */
    public final void setCategory(GoTermCategory cat) {
        category = cat;
    }

    /**
     * @return The cateogry of the GO term
     */
    public final GoTermCategory getCategory() {
        return category;
    }

    /**
     * @return Discription of the GO term
     */
    public final String getName() {
        return label;
    }

    /**
     * @return The go id of the GO term
     */
    public final String getGoId() {
        return goId;
    }

    /**
     * Sets the label of the GO term to the label parameter.
     */
    public final void setName(String label) {
        this.label = label;
    }

    /**
     * Adds the passed in GO term to the child set
     */
    public final void addChild(GoTerm term) {
        children.add(term);
    }

    /**
     * Removes the passed in GO term from the child set
     */
    public final void removeChild(GoTerm term) {
        children.remove(term);
    }

    /**
     * Adds the passed in GO term to the parent set
     */
    public final void addParent(GoTerm term) {
        parents.add(term);
    }

    /**
     * Removes the passed in GO term from the parent set
     */
    public final void removeParent(GoTerm term) {
        parents.remove(term);
    }

    /**
     * @return A set of the parent GO terms
     */
    public final Set getParents() {
        // This is the live set, not a copy; changes to it change this node.
        return parents;
    }

    /**
     * @return A set of the child GO terms
     */
    public final Set getChildren() {
        // This is the live set, not a copy; changes to it change this node.
        return children;
    }

    /**
     * Adds this GO term to the passed in set and recursively calls
     * setParents on each one of this GO term's parents.
     * If the passed in set is null, throws an IllegalArgumentException.
     *
     * @param ancestors The ancestors of the GO term
     */
    public final void setParents(Set ancestors) {
        if (ancestors == null) {
            MiscUtils.throwIllegalArgumentException("ancestors must not be null!");
        }
        // This node is added before recursing, so the result holds this term plus every term
        // reachable through parents. The parent graph must be acyclic, or the recursion never
        // ends. A term reachable by two paths is walked twice, but the set keeps it once.
        ancestors.add(this);
        for (Iterator it = parents.iterator(); it.hasNext();) {
            GoTerm current = (GoTerm) it.next();
            current.setParents(ancestors);
        }
    }
}
