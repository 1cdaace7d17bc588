/*
 * A mutable colour anchor with a finite position, a fixed colour and its own listeners.
 * setPosition validates the value and then tells the owning model to reset. It does not notify
 * listeners itself; callers must call fireChanged afterwards. The listener store is created only
 * when the first listener is added.
 */
package com.telvizo.labs.enviz.ui.sliders;

import com.telvizo.labs.lsiutils.ListenerStore;
import com.telvizo.labs.lsiutils.impl.ListenerStoreImpl;

import java.awt.Color;
import java.util.Iterator;

/**
 * An anchor in the slider gradient.
 */
public class SliderAnchor implements ColorAnchor {
	private final SliderModel scheme;
	private double position;
	private Color color;
	private ListenerStore listeners;

	public SliderAnchor( final SliderModel _scheme,final double _position, final Color _color) {
		this.scheme = _scheme;
		// NaN and both infinities are rejected here and in setPosition, so a stored position is
		// always finite.
		if (Double.isNaN(_position) || Double.isInfinite(_position)) {
			throw new IllegalArgumentException("_position is not a valid number");
		}
		this.position = _position;
		if (_color == null) {
			throw new IllegalArgumentException("color == null");
		}
		this.color = _color;
	}

	@Override
	public final Color getColor(){
		return color;
	}

	@Override
	public final double getPosition() {
		return position;
	}

	@Override
	public final void setPosition(final double _position) {
		if (Double.isNaN(_position) || Double.isInfinite(_position)) {
			throw new IllegalArgumentException("_position is not a valid number");
		}
		this.position = _position;
		// The model is reset only after the new value is stored, so whatever it rebuilds sees the
		// updated position.
		scheme.reset();
	}
	
	@Override
	public final boolean equals(final Object obj) {
		if (obj == null)
			return false;
		if (obj instanceof ColorAnchor) {
			final ColorAnchor other = (ColorAnchor) obj;
			// Any ColorAnchor implementation with an equal colour and position counts as equal.
			// Double.compare treats 0.0 and -0.0 as different, and NaN as equal to itself.
			return (getColor().equals(other.getColor()) &&
            (Double.compare(getPosition(),other.getPosition()) == 0));
		}
		return false;
	}    

    @Override
    public final boolean addListener(final AnchorListener l) {
        if (this.listeners == null) {
            this.listeners = new ListenerStoreImpl();
        }
        return this.listeners.addListener(l);
    }
    
    /**
     * Notify any {@link AnchorListener}s attached that the anchor has
     * moved. This should be called after the position change is already
     * done.
     */
    @Override
    public final void fireChanged() {
        // If no listener was ever added, the store is still null and nothing is notified.
        if (this.listeners == null) {
            return;
        }
        AnchorListener al;
        for (Iterator it = this.listeners.iterator(); it.hasNext();) {
            al = (AnchorListener) it.next();
            // Each listener receives this anchor and its current position as newValue.
            al.onAnchorMoved(this,this.position);
        }
    }

}
