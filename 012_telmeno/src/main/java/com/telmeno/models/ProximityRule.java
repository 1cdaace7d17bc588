/*
 * Fires on a rising edge: update sets triggered when a Proximity value reaches the threshold while
 * the rule is not inside. ExitRule events only clear inside.
 */
package com.telmeno.models;

import com.telmeno.helpers.Logger;

// fires for a region when the proximity value reaches the threshold
// after having been below it
public class ProximityRule extends RuleBase {

    private int threshold;
    private boolean inside;

    public ProximityRule(int threshold, Fence region)
    {
        this.threshold = threshold;
        this.region = region;
        this.inside = false;
        if (region != null)
            Logger.logDebug(getClass().getName(), "NaoProximityRule initWithRange: region " + region.getName());
    }

    @Override
    public boolean matches(AlertEvent event)
    {
        return (super.matches(event) && (event.getType().equalsIgnoreCase("Proximity")|| event.getType().equalsIgnoreCase("ExitRule")));
    }

    @Override
    public void update(AlertEvent event)
    {
        if (event.getType().equalsIgnoreCase("Proximity"))
        {
            // triggered is assigned only while inside is false, so it stays set past the drop
            // below threshold. With threshold -60, the values -70, -50, -55, -80, -75 give
            // triggered false, true, true, true, false.
            boolean in = (event.getValue() >= threshold);
            if (inside == false)
            {
                triggered = in;
                inside = in;
            }
            else
            {
                if (in == false)
                    inside = false;
            }
        }
        else if (event.getType().equalsIgnoreCase("ExitRule"))
        {
            inside = false;
        }
    }

    @Override
    public void reset()
    {
        triggered = false;
        inside = false;
    }

}
