/*
 * Pair of double coordinates, protected so subclasses can reach them, with exact point comparison
 * and a debug string.
 */
package com.telvizo.labs.enviz.data;

public class Range {
    
    protected double coordX;
    protected double coordY;
    
    public Range (double coordinateX, double coordinateY) {
        this.coordX = coordinateX;
        this.coordY = coordinateY;
    }
    
    public final double getX () {
        return coordX;
    }
    
    public final double getY () {
        return coordY;
    }
    
    public final boolean isSamePoint (Object obj2) {
        if (this == obj2) return true;
        if (obj2 == null) return false;
        if (! (obj2 instanceof Range)) return false;
        Range other = (Range) obj2;
        // Compares with ==, so 0.0 and -0.0 match, and a NaN coordinate matches only when both are
        // the same object.
        return coordX == other.getX() && coordY == other.getY();
    }
    
    @Override
    public final String toString() {
    	// Example output: "{Range : 1.0, 2.0 id: " followed by the hash code and "}".
    	final StringBuilder sb = new StringBuilder();
    	sb.append('{');
    	sb.append(this.getClass().getSimpleName());
    	sb.append(' ');
    	sb.append(": ");
    	sb.append(coordX);
    	sb.append(", ");
    	sb.append(coordY);
        sb.append(" id: ");
        sb.append(this.hashCode());
    	sb.append('}');
    	return sb.toString();
    }
}
