/*
 * A two-state flag passed as the sorting switch to the JSON writers.
 */
package com.telvizo.labs.enviz.utils;

public enum OnOffSwitch {

	ON, OFF;
}
