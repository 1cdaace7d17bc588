/*
 * A flag for copyFile; YES also gives the destination the source's modification time.
 */
package com.telvizo.labs.enviz.utils;

public enum OverwritePolicy
{

	YES, NO;
}
