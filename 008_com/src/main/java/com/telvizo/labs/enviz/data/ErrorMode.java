/*
 * Chooses whether a failed lookup throws or returns null, as in EnrichmentType.parse.
 */
package com.telvizo.labs.enviz.data;

public enum ErrorMode {
    ERROR,
    NOERROR
}
