package com.telmeno.models;

/**
 * Empty base type extended by LocationReading and MemsBatch.
 */
public abstract class Measurement {
}
