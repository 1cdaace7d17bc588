/*
 * Four annotation categories; getValues returns a fresh copy of the constants.
 */
package com.telvizo.labs.enviz.data;

public enum AnnotationCategory {
    
    GO, PATHWAY, GENERIC, UNKNOWN;
    
    public static final AnnotationCategory[] getValues () {
        return values().clone();
    }
    
}
