/*
 * Looks up a service plan by its id; the result may be null.
 */
package evlaria.providers;

import androidx.annotation.Nullable;

import evlaria.models.ServicePlan;

public interface ServicePlanProvider {
    @Nullable
    ServicePlan getServicePlan(long servicePlanId);
}
