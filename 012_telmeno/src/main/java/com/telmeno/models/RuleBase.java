/*
 * Base rule bound to an optional fence; update does nothing here, so subclasses supply the trigger
 * logic.
 */
package com.telmeno.models;

public class RuleBase extends AlertRule {

    protected Fence region;

    @Override
    public void update(AlertEvent event) {
        // override for event processing
    }

    @Override
    public Fence getRegion() {
        return this.region;
    }

    @Override
    public boolean matches(AlertEvent event) {
        // A null region matches every event; otherwise only fence ids are compared.
        return (this.region == null || event.getRegion().getId() == this.region.getId());
    }

}
