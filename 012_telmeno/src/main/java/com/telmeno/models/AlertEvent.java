/*
 * Read-only carrier of a fence, a type string and an integer value; the rules compare the type
 * case-insensitively with "Proximity" or "ExitRule".
 */
package com.telmeno.models;

public class AlertEvent {
    private Fence region;
    private String type;
    private int value;

    public AlertEvent(Fence region, String type, int value) {
        this.region = region;
        this.type = type;
        this.value = value;
    }

    public Fence getRegion() {
        return this.region;
    }

    public String getType() {
        return this.type;
    }

    public int getValue() {
        return this.value;
    }

}
