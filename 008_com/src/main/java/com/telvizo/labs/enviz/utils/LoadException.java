package com.telvizo.labs.enviz.utils;

/**
 * A load of analysis data that did not finish; like the halts that extend it, it is unchecked.
 */
public class LoadException extends RuntimeException
{

	private static final long serialVersionUID = 1L;
}
