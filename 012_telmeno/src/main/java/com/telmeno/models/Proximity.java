package com.telmeno.models;

/**
 * Wraps a private int id exposed read-only through getId.
 */
public class Proximity {
    private int id;

    public int getId() {
        return id;
    }
}
