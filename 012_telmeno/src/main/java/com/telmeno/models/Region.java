package com.telmeno.models;

import java.util.ArrayList;
import java.util.List;

public class Region extends Fence {
    private int scanCountA = 0;
    private int scanCountB = 0;
    private boolean active = false;

    /**
     * Every constructor registers itself here, and none of these methods removes entries.
     */
    public static List<Region> allRegions = new ArrayList<Region>();
    public static Region current = null;

    /**
     * @param id id of region
     * @param priority priority of region
     * @param name name of region
     */
    public Region(int id, int priority, String name) {
        // Neither constructor checks whether the id is already taken; findById returns the first
        // match.
        this.id = id;
        this.priority = priority;
        this.name = name;
        allRegions.add(this);
    }

    /**
     * Creates a region with a generated negative id.
     *
     * @param name name of region
     */
    public Region(String name) {
        // Priority stays 0. With existing ids 3 and -5, the generated id is -6.
        this.id = nextFreeId();
        this.name = name;
        allRegions.add(this);
    }

    /**
     * Returns the negated largest absolute id plus one; an empty registry gives -1.
     */
    public static int nextFreeId() {
        int id = 0;
        for (Region region : allRegions) {
            if (Math.abs(region.getId()) > id) {
                id = Math.abs(region.getId());
            }
        }
        // return negative value of next free id
        return -id-1;
    }

    /**
     * Searches in insertion order and returns null when no region has the id.
     */
    public static Region findById(int id) {
        for (Region region : allRegions) {
            if (region.id == id)
                return region;
        }
        return null;
    }

}
