/*
 * Two constants that tell a lower bound from an upper one.
 */
package com.telvizo.labs.enviz.data;

public enum BoundType {

    LOWER, UPPER;
    
}
