package com.telmeno.models;

// empty Fence subclass
public class GeofenceRegion extends Fence {
}
